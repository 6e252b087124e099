/*
 * Runs the radio station list screen: it builds or loads a playlist of stations, shows it in a
 * RecyclerView and controls playback through a bound AudioService. The playlist comes either
 * straight from resource arrays or from a playlist manager service that loads, expands and saves
 * it as JSON, and the results come back as local broadcasts. Autoplay waits for both the service
 * binding and the playlist, because either one can finish first. Permission requests, track info
 * dialogs and audio cache actions carry their state in fields across dialogs, system screens and
 * configuration changes.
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

@SuppressWarnings("ConstantConditions")
public class Radio173894
		extends AndromoActivity
		implements 
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener
{
	/**
	 * Set when the service binding connects and cleared in onDestroy. Most methods check it for
	 * null because the binding is asynchronous and may not have finished.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared when onStop unbinds. Together with serviceBound
	 * it keeps onStart and playTrack from binding a second time while a bind is still pending.
	 */
	private boolean serviceBindRequested = false;
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheConnectionState;

	private Playlist playlist;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The last text passed to setTrackTitle. It is saved in the instance state so the title
	 * survives recreation, and the state receiver compares it with the no_track string.
	 */
	private String statusText;

	private ImageButton playButton, pauseButton, stopButton;
	private TextView statusView;
	private TextView timeCurrentView;
	private SeekBar seekBar;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private CacheSyncTask cacheSyncTask;

	private int toolbarColor;
	/**
	 * -1 means no accent id has been chosen yet. onCreate then fills it from
	 * StationNames.getDefaultId, and the share actions pass it back to StationNames.getName as the
	 * fallback text.
	 */
	int accentColor = -1;
	private int textColor = -536870913;
	private int secondaryTextColor = -536870913;

	private Toast toast = null;

	/**
	 * The permission action and list position that are waiting on the confirm dialog, the runtime
	 * permission prompt or the write-settings screen. -1 means nothing is pending. Every path that
	 * ends the request resets both fields.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * Decide which entries onCreateItemContextMenu adds and whether onContextItemSelected acts on
	 * them. These private fields keep their declared values within this class.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * True when the track resources describe a playlist that must be expanded through the playlist
	 * manager and not built in place. It is saved across recreation.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh progress should show even though the refresh menu item does not
	 * exist yet. onCreateOptionsMenu shows the progress once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu. It is set while an expandable
	 * playlist is being loaded.
	 */
	private boolean needRefreshAction;
	/**
	 * True only for a fresh launch that did not come from a notification. It asks for track 0 to
	 * start once both the playlist and the service are ready, and it is cleared after that
	 * attempt.
	 */
	private boolean autoPlayPending;

	private boolean retainingForConfigChange;

	// Track info
	boolean showingTrackInfo;
	/**
	 * The inflated body of the track info dialog. onPrepareDialog fills it in and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The background task that is fetching info for pendingTrackItem. It is cancelled when the
	 * progress dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched. It is saved as a Parcelable, so a fetch that was
	 * interrupted by recreation keeps the track info flow marked as showing.
	 */
	AudioItem pendingTrackItem;
	/**
	 * A stream URL for which isNewHtml returns false, so the stream info fetch is skipped and
	 * empty info is shown straight away. It is saved and restored with the instance state.
	 * volatile makes a write on one thread visible to other threads.
	 */
	volatile String lastBad7Html;

	private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();
	private static boolean enabled = true;

	/**
	 * The track index from the launch intent's AutoPlayTrack extra, or -1. It is read only when
	 * there is no saved state, and it takes priority over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	private boolean blinkVisible = false;
	/**
	 * Each tick shows or hides the elapsed-time view and flips blinkVisible, so the time blinks.
	 * It is started in the Paused state and stopped with the view made visible in the other
	 * states.
	 */
	private BlinkController blinkAnimator = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created with no Looper argument, so it posts to the thread that constructed the activity.
	 * showTrackInfo and the dialog code use it to run UI work there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Shows the service position in the seek bar, or in the time text alone when there is no seek
	 * bar. A position of -1 shows as 0:00. It posts itself again after 1000 ms only while the
	 * service reports playing, so the loop ends on its own after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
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
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setTimeText(TimeFormatter.format(seekPos));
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
	 * Lowercases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Entry point for the ringtone, notification and alarm actions once the write-settings check
	 * has passed. Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. The
	 * code and position are stored first so the permission callback can finish the action. When
	 * the permission is already granted, setRingtone runs at once and the pending pair is cleared.
	 */
	private void requestWriteStorage(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, a confirm dialog asks first. Only
			// its OK button goes on to the runtime permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int buttonId) {
						// showConfirmDialog gives one listener to both buttons, so the button id
						// picks the branch. Cancel and any other button drop the pending request.
						switch (buttonId) {
							case DialogInterface.BUTTON_POSITIVE: {
								String[] permissionNames = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,};
								ActivityCompat.requestPermissions(Radio173894.this, permissionNames, pendingRequestCode);
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
			} else {
				// No rationale is needed, so the runtime request goes straight out.
				// onRequestPermissionsResult then reads pendingPosition for the chosen code.
				String[] permissionNames = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,};
				ActivityCompat.requestPermissions(this, permissionNames, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1: {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load this screen's playlist JSON, passing the greatest
	 * age it may accept. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		String filename = "Radio173894_playlist.json";
		Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173894.PlaylistManager.action.LOAD", null, Radio173894.this,
				Radio173894_PlaylistManager.class);
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Fills the track info fields from the item and the fetched stream info, then switches from
	 * the progress dialog (id 3) to the info dialog (id 2). The task and pending item are cleared
	 * first so a later cancel has nothing to stop. The dialog work is posted through the handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String infoText = "";
					// Without usable stream info, only the item title is shown and the stream
					// section stays empty. onPrepareDialog hides a section whose text is empty.
					if ((trackInfo == null) || (trackInfo == TrackInfo2.empty())) {
						trackInfoTitle = item.title;
					} else {
						String newLine = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds the stream section as separate lines: online or offline (any
						// non-zero status counts as online), current and unique listeners, peak,
						// maximum and bitrate, each from a formatted string resource.
						infoText = getString(trackInfo.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline)
										+ newLine
										+ getString(R.string.metadata_current_listeners,
												trackInfo.currentListeners, trackInfo.uniqueListeners)
										+ newLine
										+ getString(R.string.metadata_peak_listeners,
												trackInfo.peakListeners)
										+ newLine
										+ getString(R.string.metadata_max_listeners,
												trackInfo.maxListeners)
										+ newLine
										+ getString(R.string.metadata_bitrate,
												trackInfo.bitrate);
					}
					trackInfoShoutcast = infoText;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * When the binding completes, the activity and the service agree on one Playlist object and
	 * any pending autoplay is resolved. refreshPlaylistAdapter repeats the same autoplay check, so
	 * whichever of binding and playlist loading finishes last starts playback, and both clear the
	 * flags so it happens once.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateProgressUi();
			if ((audioService != null) && (isPlayingCurrentPlaylist())
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkAnimator != null) {
					blinkAnimator.start();
				}
			}
			// If the service already holds a non-empty copy of the same playlist, the activity
			// adopts the service's instance so the current index and state stay in step. If the
			// service holds no playlist or an empty one, it is given the activity's playlist.
			if ((playlist != null) && (audioService != null)) {
				Playlist p = audioService.getPlaylist();
				if ((p != null) && (p.size() != 0)) {
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.playerType = 3;
						audioService.setPaused(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setPaused(false);
				}
				// Autoplay may only replace what the service is doing when it is stopped, or when
				// it is paused on another playlist. For example, a service paused on this same
				// playlist is left alone even though autoplay was requested.
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = (audioService.isStopped())
						|| ((audioService.isPaused()) && (!isSame));
				// An explicit track from the launch intent wins over the default autoplay of track
				// 0, and both requests are used up either way.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On binding, the cache service is pointed at the audio_cache.dat store and then given this
	 * screen's own cache file name through mergeAndDelete.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			audioCacheBound = true;
			audioCacheService.switchTo("audio_cache.dat");

			String mergeFile = "Radio173894_cache.dat";
			audioCacheService.mergeAndDelete(mergeFile);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			cacheConnectionState = null;
		}
	};

	/**
	 * Builds the share text for an item as title, then any of album, artist and year in
	 * parentheses, then the URL if the item has one. For example, title "T" with no album, artist
	 * "A" and year "2001" and no URL gives "T (A, 2001)". That text is placed into the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if ((item != null)
				&& (item.title != null)
				&& (item.title.length() > 0)) {
			String title = item.title;

			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);

			// When there is no album, artist comes first. When there is neither album nor artist,
			// the year stands alone.
			if (hasAlbum || hasArtist || hasYear) {
				title += " (";
				if (hasAlbum) {
					title += album;
					if (hasArtist) {
						title += ", " + artist;
					}
					if (hasYear) {
						title += ", " + year;
					}
				} else if (hasArtist) {
					title += artist;
					if (hasYear) {
						title += ", " + year;
					}
				} else if (hasYear) {
					title += year;
				}
				title += ")";
			}

			boolean hasLink = item.hasUrl();
			if (hasLink) {
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
			}

			nowPlayingText = title;
		} else {
			// An item without a title falls back to its uri. A null item gives an empty value
			// inside the listening_to string.
			if ((item != null)
					&& (item.uri != null)
					&& (item.uri.length() > 0)) {
				nowPlayingText = item.uri;
			}
		}

		return getString(R.string.listening_to, new Object[] { nowPlayingText });
	}

	/**
	 * Shows an OK/Cancel dialog. The same click listener receives both buttons, so callers must
	 * check the button id, and the cancel listener handles back or a touch outside.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the path the service
	 * gives for it exists on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& (new File(audioCacheService.getItemPath(fileName)).exists());
	}

	// Moves the current track of the service's playlist over to the newly loaded playlist.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// If the service holds no playlist, the new one is given to it directly. If the service
		// holds another playlist altogether, the method returns early and leaves the service as it
		// is.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// The index is carried over only when the service's list is not the activity's
				// current one (by equals). When it is, only the playback state is copied.
				if (!serviceList.equals(this.playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's own index is used while it still points at the item the
					// service is playing. Otherwise the new list is searched for that item, first
					// by equality and then by uri. A result of -1 leaves the new list's index
					// unchanged.
					int curIndex = serviceList.getCurrentIndex();
					if ((curIndex == -1) || (!AudioItem.areSame(serviceList.getItem(curIndex), audioService.getCurrentItem()))) {
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							curIndex = newPlaylist.indexOf(curItem);
							if (curIndex == -1) {
								curIndex = newPlaylist.indexOfUri(curItem.uri);
							}
						} else {
							curIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(curIndex)) {
						newPlaylist.setCurrentIndex(curIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the shuffle mode to the activity's playlist and to the service's playlist, then
	 * stores the mode's enum name under PLAYLIST_MODE, where getPlaylistMode reads it first. The
	 * toast appears only for a non-empty message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", 0);
	}

	/**
	 * Resolves the shuffle mode by looking first at the stored preference, then the activity's
	 * playlist, then the service, and finally falling back to SEQUENTIAL. Enum valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", null);
			if (name != null) {
				mode = Playlist.ShuffleMode.valueOf(name);
			}
		}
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
	 * Pushes the repeat mode to the service and the local playlist, then stores its enum name
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
			String message) {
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
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * True when the service is bound and holds the same playlist as this screen. The receivers,
	 * progress updates and button states all depend on this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null)
				&& (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 there was no runtime check for writing system settings, so the method returns
	 * true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Shows a confirm dialog and, on OK, opens the system screen for managing this package's
	 * write-settings permission with request code 50. onActivityResult picks up the stored code
	 * and position when the user returns.
	 */
	private void requestWriteSettingsPermission(int requestCode,
			final int position) {
		this.pendingRequestCode = requestCode;
		this.pendingPosition = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int buttonId) {
				switch (buttonId) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
						startActivityForResult(intent, 50);
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener finalListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, finalListener);
	}

	/**
	 * Reuses one Toast so that fast repeated messages replace each other and do not queue up.
	 * Empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Looks up the elapsed-time view on first use, because onStop clears other cached views and
	 * the layout may have changed.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * A defaultColor of -1 means the text color comes from the toolbar theme. If that theme
	 * attribute resolves to 0, textColor keeps its previous value. The secondary color starts
	 * equal to the text color and is replaced by the theme's secondary color when a theme exists.
	 * Only the primary color is applied to the control views below.
	 */
	private void applyThemeColors(int defaultColor) {
		if (defaultColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttribute(this,
					R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this,
						toolbarThemeId));
			}
		} else {
			this.textColor = defaultColor;
		}
		this.secondaryTextColor = this.textColor;

		int toolbarThemeId = ThemeUtils.resolveAttribute(this,
				R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.secondaryTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId),
					this.textColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.textColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.textColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio173894_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resId);
	}

	/**
	 * Checks the preconditions in order: external storage is mounted, there is a playlist, the
	 * position is valid, the item is not a live stream, and a ringtone is not being set on a
	 * device without phone service. Only then does it hand the item, its folder and the type to
	 * SetRingtoneService. The outcome comes back to SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String name = getRingtoneTypeName(type);
						Toast t = Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, new Object[] { name }), 1);

						t.show();
					} else if ((!hasPhoneService()) && (type == 1)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String name = getRingtoneTypeName(type);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, new Object[] { name }), Toast.LENGTH_LONG)

					.show();
		}
	}

	/**
	 * Compares with the string that Environment.MEDIA_MOUNTED holds.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Also records the text in statusText so it can be saved and compared later.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.track_title);
		}
		if (statusView != null) {
			statusView.setText(title);
		}
	}

	/**
	 * Treats a missing TelephonyManager as having phone service. Only a reported phone type of
	 * NONE counts as a device without it.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				"phone");
		return ((telephonyManager == null)
				|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Moves the local cursor to the position, gives the playlist to the service and sends a play
	 * action with the track index. The service is bound if it is not yet. The adapter must yield
	 * an item and the service must be bound, otherwise only the cursor moves.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if ((item == null) || (audioService == null)) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setPaused(false);

		Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		audioIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", position);
		startService(audioIntent);

		// Clearing the cached title view makes the next updateProgressUi reload the title from the
		// service's now-playing text.
		statusView = null;

		// bindService is called with the same play intent. Once bound, onServiceConnected calls
		// updateProgressUi.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(audioIntent, audioServiceConnection, 1);
		} else {
			updateProgressUi();
		}
	}

	/**
	 * Inflates the controls, wires the buttons, restores the saved state, then chooses how to get
	 * the playlist: build it in place, load it through the manager, or wait for a manager job that
	 * is already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio173894_activity_title);

		// The radio_controls layout replaces the stub. If inflation gives no view, the stub is
		// hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(-1);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(8);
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

		if (accentColor == -1) {
			accentColor = StationNames.getDefaultId(this);
		}

		boolean fromNotification = false;
		// This local differs from the field of the same name: it also turns true when a track info
		// fetch was pending. It decides the maximum playlist age passed to loadPlaylist below.
		boolean showingTrackInfo = false;

		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = this.showingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingTrackInfo = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The intent's autoplay track is used only on a fresh create, so a rotation does not
			// start the track again.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = (savedInstanceState == null) && (!fromNotification);

		// When no manager job is running, the screen starts one or builds the playlist itself.
		// When a job is running, its result will arrive as a broadcast, and only the flags and the
		// progress indicator are restored here.
		if (!Radio173894_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio173894_track_types,
					R.array.Radio173894_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. While the track info flow is showing, a maximum age of
				// 0 is passed.
				loadPlaylist(!showingTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built from the track resource arrays. It uses the
				// stored shuffle mode, repeat OFF and the class name as its id, which
				// isSamePlaylist comparisons may rely on.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio173894/radio_playlist_24";
				Playlist.PlaylistExpander ex = expander.addTracks(this,
						R.array.Radio173894_track_files,
						R.array.Radio173894_track_titles,
						R.array.Radio173894_track_descriptions,
						R.array.Radio173894_track_types);
				ex.loadMode = Playlist.LoadMode.AUTOMATIC;
				ex.shuffleMode = getPlaylistMode();
				ex.repeatMode = Playlist.RepeatMode.OFF;
				ex.id = getClass().getName();
				playlist = ex.build();
				refreshPlaylistAdapter();
			}
		} else {
			// With saved state these flags were already restored, so they are recomputed only on a
			// fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio173894_track_types,
						R.array.Radio173894_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio173894_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(3);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(
				"window");
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A toolbarColor of -1 means no swatch color, and the controls panel keeps its background. The
	 * link text color always goes through applyThemeColors, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor,
			int linkTextColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsPanel != null) {
				controlsPanel.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(linkTextColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The refresh item is kept only while a refresh is expected. If showRefreshAction ran before
	 * the menu existed, the progress is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Handles the options menu actions. The repeat items do nothing and fall through to super when
	 * there is no playlist. The shuffle items are handled regardless but do not set handled, so
	 * super also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				break;
			}
			// The list scroll is saved before expanding so refreshPlaylistAdapter can restore it
			// once the expanded playlist arrives.
			case R.id.refresh: {
				saveListState();

				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The share text prefers the service's now-playing text and adds the current item's
			// URL when the service is active. Without an active service it uses the local current
			// item. If neither gives any text, it falls back to the station name for accentColor.
			case R.id.share: {
				String nowPlayingText = "";
				// A title equal to the no_track string is treated as no title. With no URL either,
				// the station name fallback applies.
				if ((audioService != null) && (audioService.isActive())) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0)
							&& (!title.equals(getString(R.string.no_track)))) {
						nowPlayingText = getString(R.string.listening_to,
								new Object[] { title });
					}
					AudioItem item2 = audioService.getCurrentItem();
					if ((item2 != null) && (item2.hasUrl())) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + item2.uri;
					}

				} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
					nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
							new Object[] { StationNames.getName(this,
									accentColor) });
				}
				Intent intent2 = new Intent("android.intent.action.SEND");
				intent2.setType("text/plain");
				intent2.putExtra("android.intent.extra.TEXT", nowPlayingText);
				startActivity(intent2);
				handled = true;
			}
		}
		return (handled)
				|| (super.onOptionsItemSelected(item));
	}

	/**
	 * Expands the refresh item's action view as a progress indicator. If the menu item does not
	 * exist yet, startProgressWhenReady is set so onCreateOptionsMenu can show it later.
	 */
	private void showRefreshAction() {
		boolean needPlay = false;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
		} else {
			needPlay = true;
		}
		this.startProgressWhenReady = needPlay;
	}

	/**
	 * Collapses the refresh progress and drops any deferred request to show it.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on first use and swaps the playlist into it afterwards, then restores
	 * the saved scroll. Its autoplay check mirrors onServiceConnected and runs only when the
	 * service is already bound.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio173894);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist == null) {
			return;
		}
		if (audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
			if ((audioService.isStopped())
					|| ((audioService.isPaused()) && (!isSame))) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			// Without an explicit track and without a pending default autoplay there is nothing to
			// start.
			if (!autoPlayPending) {
				return;
			}

			boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
			if ((audioService.isStopped())
					|| ((audioService.isPaused()) && (!isSame))) {
				playTrack(0);
			}
		}
		autoPlayPending = false;
	}

	/**
	 * Scrolls to the first fully visible row stored by saveListState, or to row 0 if none was
	 * stored.
	 */
	void restoreListScroll() {
		SharedPreferences prefs = getPreferences(0);
		int si;
		if (prefs != null) {
			si = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(si);
			}
		}
	}

	/**
	 * Stores the first fully visible row in the activity's own preferences, along with the
	 * playlist's state name and current index. findFirstCompletelyVisibleItemPosition returns -1
	 * when no row is fully visible, and that is stored as 0.
	 */
	void saveListState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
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
	 * Rebuilds the base playlist from settings and hands it to the manager through
	 * setCurrentPlaylist before starting the EXPAND action. The service then works on that object
	 * and saves the result afterwards. The expanded list arrives through PLAYLIST_EXPANDED, which
	 * also hides the progress shown here.
	 */
	private void expandPlaylist() {
		String filename = "Radio173894_playlist.json";
		Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173894.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio173894_PlaylistManager.class);
		Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);

		final String CACHE_FOLDER = "Radio173894/radio_playlist_24";
		ex.path = CACHE_FOLDER;
		ex.loadMode = Playlist.LoadMode.AUTOMATIC;

		ex.shuffleMode = getPlaylistMode();
		ex.repeatMode = Playlist.RepeatMode.OFF;
		ex.id = getClass().getName();
		Playlist pl = ex.build();
		Radio173894_PlaylistManager.setCurrentPlaylist(pl);

		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173894_track_files);
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173894_track_titles);
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173894_track_descriptions);
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173894_track_types);
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);

		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingForConfigChange = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll position is read live only
	 * while the track info dialog is showing; otherwise the last stored trackInfoScrollY is not
	 * written.
	 */
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);

		if (pendingTrackItem != null) {
			out.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		out.putString("LastBad7Html", lastBad7Html);

		out.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				out.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);

		out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		out.putBoolean("NeedRefreshAction", needRefreshAction);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
		out.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * For an expandable playlist, coming back to the screen re-runs the manager step that matches
	 * its stored status: EXPANDED expands again, and SAVED reloads with a maximum age of one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Radio173894_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Binds the audio service, unless a bind exists or is pending, and registers the three local
	 * receivers once each. onStop undoes both, so the pair must stay balanced.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.playbackType = PodcastPreferences.getPlayerType(this);
		if ((!serviceBound) && (!this.serviceBindRequested)) {
			this.serviceBindRequested = true;
			Intent audioIntent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, this.audioServiceConnection, 1);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");

			filter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.Radio173894.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.ixlevan.lisbonradios.Radio173894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.lisbonradios.Radio173894.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.lisbonradios.Radio173894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.lisbonradios.Radio173894.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		// Syncs the controls with a service that may already be playing. It returns early while
		// the service is not bound yet; onServiceConnected calls it again.
		updateProgressUi();
	}

	/**
	 * Refreshes the title, the time and the play/pause buttons, but only when the service is
	 * playing this screen's playlist. The title is reloaded only when statusView has been cleared.
	 * The progress loop is started only while the service reports playing.
	 */
	void updateProgressUi() {
		if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
			return;
		}
		if (audioService.isActive()) {
			if (statusView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int seek = audioService.getPosition();
			if (seek != -1) {
				setTimeText(TimeFormatter.format(seek));
			} else {
				setTimeText("0:00");
			}
			if ((audioService.isPlaying()) && (timeCurrentView != null)) {
				timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Publishes the current playlist to the manager through setCurrentPlaylist, then asks the
	 * manager service to write it to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173894.PlaylistManager.action.SAVE", null, Radio173894.this,
				Radio173894_PlaylistManager.class);
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173894_playlist.json");
		Radio173894_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding.
		if ((playlistExpandable) && (!Radio173894_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding here pairs with the bind in onStart. Both flags are reset so the next onStart
		// binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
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
		// Cached view references are dropped so they are looked up again after the restart.
		statusView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields. Each optional section's heading, divider and
	 * text are shown (visibility 0) when the value is non-empty and hidden (visibility 8)
	 * otherwise. Dialog 3 starts the fetch for pendingTrackItem, and its result later leads to
	 * dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if ((!showingTrackInfo) || (trackInfoView == null)) {
					break;
				}
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(0);
					}
					if (line != null) {
						line.setVisibility(0);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(0);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(8);
					}
					if (line != null) {
						line.setVisibility(8);
					}
					if (text != null) {
						text.setVisibility(8);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(0);
					}
					if (line != null) {
						line.setVisibility(0);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(0);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(8);
					}
					if (line != null) {
						line.setVisibility(8);
					}
					if (text != null) {
						text.setVisibility(8);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(0);
					}
					if (line != null) {
						line.setVisibility(0);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(0);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(8);
					}
					if (line != null) {
						line.setVisibility(8);
					}
					if (text != null) {
						text.setVisibility(8);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(0);
					}
					if (line != null) {
						line.setVisibility(0);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(0);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(8);
					}
					if (line != null) {
						line.setVisibility(8);
					}
					if (text != null) {
						text.setVisibility(8);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(0);
					}
					if (line != null) {
						line.setVisibility(0);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(0);
						// The restore is posted so the scroll runs after the text has been laid
						// out. An immediate scrollTo could be clamped to the old content height.
						final ScrollView scroller = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scroller != null) {
							scroller.post(new Runnable() {
								@Override
								public final void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(8);
					}
					if (line != null) {
						line.setVisibility(8);
					}
					if (text != null) {
						text.setVisibility(8);
					}
				}
				break;
			}
			case 3: {
				final AudioItem item = this.pendingTrackItem;
				if (item != null) {
					// A live stream is queried only when its URL differs from lastBad7Html.
					// Otherwise empty info is shown right away, which also removes this progress
					// dialog.
					if (item.type.isLiveStream()) {
						boolean good7 = isNewHtml(item.uri);
						if (!good7) {
							showTrackInfo(item,
									TrackInfo2.empty());
						} else {
							this.pendingTrackItem = item;
							StreamInfoTask task = new StreamInfoTask(new Radio173894StreamInfoListener(this, item));
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						}
					} else {
						this.pendingTrackItem = item;

						InfoCallback callback = new Radio173894TagInfoCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String filename = item.uri;
								// Asset tracks are opened under the playlist's folder when it has
								// a non-empty one. For example, folder "f" and uri "a.mp3" open
								// "f/a.mp3".
								String folder = (playlist != null) ? playlist.folder : null;
								if ((folder != null) && (!"".equals(folder))) {
									filename = folder + "/" + filename;
								}
								AssetFileDescriptor afd = getAssets().openFd(filename);
								task.execute(new AssetFileDescriptor[] { afd });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Radio173894AssetInfoFailedRunnable(this, item));
								}
							}
						} else {
							FileInfoTask task = new FileInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				} else {
					// Without a pending item, a no-info runnable is posted through the handler.
					if (handler == null) {
						break;
					}
					handler.post(new Radio173894NoTrackInfoRunnable(this));
				}
			}
		}
	}

	/**
	 * False for null and for the URL stored in lastBad7Html. True for every other URL.
	 */
	private boolean isNewHtml(String url) {
		return (url != null) && (!url.equals(lastBad7Html));
	}

	/**
	 * Creates the two managed dialogs: 2 is the track info view and 3 is the indeterminate
	 * progress shown while the info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach it. Closing the dialog with OK or cancel clears showingTrackInfo.
				trackInfoView = inflater.inflate(R.layout.audio_track_info,
						null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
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
			}
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress stops the fetch and removes the dialog, so the next
				// request creates a fresh one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play, pause and stop go to the bound service. Prev and next
	 * drive the service only while it plays this playlist; otherwise they move the local cursor
	 * and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist, track index 0 is sent.
				intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the stored
			// mode and shows a toast for the new one.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
			// With no playlist it starts from OFF and moves to ONE_TRACK.
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;

		// The menu item id carries the list position and the group id the action, as set in
		// onCreateItemContextMenu.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 only records the item and opens dialog 3. The actual fetch starts in
		// onPrepareDialog.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1: {
				if (!ringtoneAllowed) {
					break;
				}
				// Each sound action first needs the write-settings permission, which goes through
				// the system screen and onActivityResult, and then the storage permission in
				// requestWriteStorage.
				if (canWriteSettings()) {
					requestWriteStorage(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
				break;
			}
			case 2: {
				if (!notificationSoundAllowed) {
					break;
				}
				if (canWriteSettings()) {
					requestWriteStorage(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
				break;
			}
			case 3: {
				if (!alarmSoundAllowed) {
					break;
				}
				if (canWriteSettings()) {
					requestWriteStorage(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
				break;
			}
			// Builds a share text for the item, with the station name as fallback, and sends it
			// through an ACTION_SEND chooser. Problems are reported with a toast and nothing is
			// started.
			case 4: {
				if (shareAllowed) {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, new Object[] {
										StationNames.getName(this, accentColor)
								});
							}
							Intent shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", text);
							intent = shareIntent;
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Downloads the item and plays it when the download is done. The play intent carries
			// the index, playlist id, manager prefix, title and a pending reload of the playlist,
			// so playback can start without this screen. Live streams and items that cannot be
			// downloaded are skipped.
			case 11: {
				if (this.playlist == null) {
					break;
				}
				AudioItem audioItem = this.playlist.getItem(position);
				if ((audioItem == null) || (!audioItem.isDownloadable()) || (audioItem.type.isLiveStream())) {
					break;
				}
				// Each PendingIntent gets its own request code from RequestCodes. Play intents for
				// different tracks share action and component, and extras are not part of
				// PendingIntent matching, so a shared code would reuse one intent for all of them.
				int notificationId = RequestCodes.next();
				Playlist currentPlaylist = this.playlist;
				String title = audioItem.title;
				Intent playIntent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY", null, this,
						AudioService.class);
				playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", position);
				playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
				if (currentPlaylist != null) {
					playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX",
						Radio173894_PlaylistManager.getActionPrefix());
				if ((title != null) && (!title.isEmpty())) {
					playIntent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", title);
				}
				Intent loadIntent = Radio173894_PlaylistManager.createLoadIntent(this, "Radio173894_playlist.json");
				playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
				PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
				if (pendingIntent == null) {
					Toast.makeText(this,
							R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}
				// A bound cache service takes the request directly. Otherwise the same request
				// goes to the service as a DOWNLOAD intent with the autoplay extras.
				if (audioCacheService != null) {
					audioCacheService.download(audioItem.uri, false, true, pendingIntent);
				} else {
					Intent downloadIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(downloadIntent);
				}
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Queues a plain download, with no autoplay, for a downloadable item that is not a
			// live stream. It uses the bound service or a DOWNLOAD intent.
			case 12: {
				if (this.playlist == null) {
					break;
				}
				AudioItem audioItem = this.playlist.getItem(position);
				if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.requestDownload(audioItem.uri);
					}
				}
				break;
			}
			// Cancelling a download needs a bound cache service. Without one the action is
			// ignored.
			case 13: {
				if ((this.playlist == null) || (audioCacheService == null)) {
					break;
				}
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(position);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop affect the service only when this row is the current track of the
			// playlist the service is playing.
			case 16: {
				if ((audioService != null)
						&& (this.playlist != null)
						&& (this.playlist.isSamePlaylist(audioService.getPlaylist()))
						&& (this.playlist.isCurrentIndex(position))) {
					this.audioService.playerType = 3;
					this.audioService.setPaused(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				if ((audioService != null)
						&& (this.playlist != null)
						&& (this.playlist.isSamePlaylist(audioService.getPlaylist()))
						&& (this.playlist.isCurrentIndex(position))) {
					this.audioService.playerType = 3;
					this.audioService.setPaused(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// Resets a track's saved progress to 0. If it is the track being played, the service
			// is also reset. When something changes, the list is redrawn so the progress display
			// updates.
			case 18: {
				if ((audioService == null) || (this.playlist == null)) {
					break;
				}
				boolean changed = false;
				if ((this.playlist.isSamePlaylist(audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
					this.audioService.playerType = 3;
					this.audioService.setPaused(false);
					this.audioService.reset();
					if (audioCacheService != null) {
						this.audioCacheService.setItemProgress(this.playlist.getItemKey(position), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					this.audioCacheService.setItemProgress(this.playlist.getItemKey(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// the cache service is not bound.
			case 19: {
				if (this.playlist == null) {
					break;
				}
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI",
								audioItem.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteCached(audioItem.uri);
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Shows the pause button only when the service reports playing and it is playing this screen's
	 * playlist. In every other case the play button is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean shouldPlay = (playing)
				&& (isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (shouldPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (shouldPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Negative positions from the adapter are ignored. Any other tap plays that row.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Only valid rows get a menu. Each entry stores the row position as its item id and the action
	 * as its group, which onContextItemSelected decodes. The ringtone entry also needs phone
	 * service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist == null) || (!playlist.isValidIndex(position))) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && (hasPhoneService())) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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

	/**
	 * An empty grantResults, as when the request is interrupted, counts as denied. The pending
	 * code and position are cleared for every request code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Request code 50 is the return from the write-settings screen. If the permission is now
	 * granted, the stored action goes on to the storage permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1)
						&& (pendingPosition != -1)) {
					requestWriteStorage(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	/**
	 * Mirrors the service's broadcasts into the controls, but only while the service is playing
	 * this screen's playlist. State changes update the buttons, the blink and the list. Position
	 * and now-playing broadcasts update the time and the title. Error broadcasts put the message
	 * in the title area.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");

				intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				// The states share a pattern: blinking runs only while paused, and Preparing and
				// Stopped reset the time to 0:00. Stopped clears the title unless it already shows
				// the no_track text.
				switch (state) {
					case Playing: {
						updateProgressUi();
						updatePlayPauseButtons(true);
						if ((blinkAnimator != null) && (timeCurrentView != null)) {
							blinkAnimator.stop();
							timeCurrentView.setVisibility(0);
						}
						break;
					}
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkAnimator != null) {
							blinkAnimator.start();
						}
						break;
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinkAnimator != null) && (timeCurrentView != null)) {
							blinkAnimator.stop();
							timeCurrentView.setVisibility(0);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinkAnimator != null) && (timeCurrentView != null)) {
							blinkAnimator.stop();
							timeCurrentView.setVisibility(0);
						}
						if ((statusText != null)
								&& (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// The adapter is redrawn after every state change, whatever the state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				} else {
					int seekPos = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty now-playing text becomes the no_track string. While the service is
				// stopped, other text is blanked unless the current title is already no_track.
				String title = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else if ((audioService != null)
						&& (audioService.getState() == AudioService.PlaybackState.Stopped)
						&&
						(statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
					title = "";
				}
				setTrackTitle(title);
			} else if (!"com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlevan.lisbonradios.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache records of the playlist's items in line with the files
	 * on disk and with the service's playback. onPostExecute redraws the list only if something
	 * changed and the task was not cancelled. The loops check isCancelled for each item, so
	 * cancel(true) in onStop ends the pass early.
	 */
	final class CacheSyncTask
			extends AsyncTask<Void, Void, Boolean>
	{
		Radio173894 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if ((playlist != null) && (this.activity.audioCacheService != null)) {
				boolean storageReady = NetworkUtils.isStorageReady();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (this.activity.audioService != null) {
					AudioService svc = this.activity.audioService;
					// When the service plays another playlist, items are compared against
					// AudioItem.empty() instead of the service's current item.
					boolean samePlaylist = this.activity.playlist.isSamePlaylist(svc.getPlaylist());

					AudioItem curItem = samePlaylist ? svc.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					for (int i = 0; (i < size) && (!isCancelled()); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.uri;
						boolean isCurItem = item.isSameAs(curItem);
						if (this.activity.audioCacheService.isTracked(key)) {
							CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(key);
							// A record marked cached loses the flag when storage is not ready or
							// its file is missing. A DOWNLOADED record without the flag gains it
							// when the file exists, and otherwise falls back to NONE.
							if (cacheItem.cached) {
								if (!(storageReady && this.activity.cachedFileExists(cacheItem.fileName))) {
									this.activity.audioCacheService.setItemFlag(key, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
									this.activity.audioCacheService.setItemFlag(key, true);
								} else {
									this.activity.audioCacheService
											.setItemState(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// cacheItem was read before the updates above, so this state is the
							// one from before this pass. QUEUED items are requested again when
							// downloads are allowed. A PLAYING or STREAMING record for anything
							// other than the service's current item is reset to STOPPED.
							CacheItem.CacheState state = cacheItem.state;
							if ((downloadAllowed) && (state == CacheItem.CacheState.QUEUED)) {
								if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
									this.activity.audioCacheService.requestDownload(item.uri);
								}
							} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									&& ((!samePlaylist) || (!isCurItem))) {
								this.activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The service's current item in this playlist gets STREAMING, PLAYING or
						// PAUSED to match the service. Any other service state leaves the record
						// as it is.
						if (samePlaylist && isCurItem) {
							if (svc.isPlaying()) {
								if (svc.isStreaming()) {
									this.activity.audioCacheService
											.setItemState(key, CacheItem.CacheState.STREAMING);
								} else {
									this.activity.audioCacheService
											.setItemState(key, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (svc.isPaused()) {
								this.activity.audioCacheService
										.setItemState(key, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service, only the cached flag and the DOWNLOADED state
					// are checked against the files. Play states are left as they are.
					int size = this.activity.playlist.size();
					for (int i = 0; (i < size) && (!isCancelled()); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.uri;
						if (this.activity.audioCacheService.isTracked(key)) {
							CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(key);
							if (cacheItem.cached) {
								if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								this.activity.audioCacheService.setItemFlag(key, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
									this.activity.audioCacheService.setItemFlag(key, true);
								} else {
									this.activity.audioCacheService
											.setItemState(key, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService cacheService = this.activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			if ((!isCancelled()) && (changed)
					&& (this.activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {}
	}

	/**
	 * Applies the manager's results. A loaded or expanded playlist replaces the local one and is
	 * synced with the service. A failed load starts an expansion from resources. An expansion
	 * error hides the progress.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.lisbonradios.Radio173894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether to attach is decided before the playlist is replaced, so the check uses
				// the old local playlist. It is true when the service is bound and has no playlist
				// or the same one.
				boolean attachToService = (audioService != null)
						&& ((audioService.getPlaylist() == null)
								|| (audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				Playlist restored = Radio173894_PlaylistManager.getCurrentPlaylist();
				if (restored != null) {
					playlist = restored;

					// The loaded playlist always takes repeat OFF and the stored shuffle mode,
					// whatever it held when saved.
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncWithServicePlaylist(playlist);

					refreshPlaylistAdapter();
					// The loaded playlist is written back through the manager after it has been
					// synced with the service.
					savePlaylist();

					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateProgressUi();

					if ((audioService != null) && (isPlayingCurrentPlaylist())
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkAnimator != null) {
							blinkAnimator.start();
						}
					}
				}
			} else if ("com.ixlevan.lisbonradios.Radio173894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ixlevan.lisbonradios.Radio173894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for a loaded playlist, except that no save is started here and the
				// refresh progress is hidden afterwards.
				boolean attachToService = (audioService != null)
						&& ((audioService.getPlaylist() == null)
								|| (audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				Playlist restored = Radio173894_PlaylistManager.getCurrentPlaylist();
				if (restored != null) {
					playlist = restored;

					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncWithServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if (!"com.ixlevan.lisbonradios.Radio173894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlevan.lisbonradios.Radio173894.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws IllegalArgumentException for a name that matches
				// no constant. Only ERROR_EXPANDING has an effect: it stops the refresh progress.
				String playlistStatusName = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
				if (playlistStatusName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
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
}
