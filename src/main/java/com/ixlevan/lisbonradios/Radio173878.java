/*
 * Shows a radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, which it binds in onStart and unbinds in onStop. The playlist is either built on
 * the spot from resource arrays or, when expandable, loaded or expanded by
 * Radio173878_PlaylistManager, which answers with local broadcasts. Each playlist that arrives is
 * handed to the service through syncServicePlaylist, and the autoplay flags are consumed by
 * whichever of service connection or playlist arrival happens second. Broadcasts from the audio
 * service, plus a runnable that reposts itself every second while playing, keep the title, elapsed
 * time, play/pause buttons and pause blinking current. Context menu actions cover track info
 * dialogs filled by background tasks, permission-gated ringtone setting, cache downloads and
 * sharing. Shuffle and repeat modes persist in named shared preferences, and the scroll position
 * and playback state persist in the activity's own preferences.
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

public class Radio173878 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Group ids for the per-row context menu; onContextItemSelected switches on the group id and
	 * reads the item id as the playlist position. onCreateItemContextMenu adds only these five
	 * groups, while the handler also accepts groups 11 to 19.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;
	private static final int CONTEXT_MENU_RINGTONE_ID = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_ID = 2;
	private static final int CONTEXT_MENU_ALARM_ID = 3;
	private static final int CONTEXT_MENU_SHARE_ID = 4;
	/**
	 * Ids passed to showDialog. DIALOG_GETTING_TRACK_INFO starts the background lookup from
	 * onPrepareDialog, and showTrackInfo later swaps it for DIALOG_TRACK_INFO with the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Preference file read by getPrefs for the shuffle and repeat modes. The three keys below
     * belong to the activity's own getPreferences store, which savePlaybackState writes and
     * restoreScrollPosition reads.
     */
    private final static String PREFS_NAME = "com.ixlevan.lisbonradios.AudioActivity";
    private final static String LIST_INDEX = "listIndex";
    private final static String CURRENT_TRACK = "currentTrack";
    private final static String PLAYER_STATE = "playerState";

	private static boolean sEnabled = true;
	/**
	 * Static helper shared by every instance; isParentReachable delegates to it.
	 */
	private static AndromoActivity.AndromoHelper activityHelper = new AndromoActivity.AndromoHelper();

    private int toolbarColor;
    private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
	 * null because broadcasts and clicks can come before binding finishes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference so a stopped
     * activity gets no row refresh from it.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
	/**
	 * Contents of the track info dialog. They are kept in fields and written to the saved state so
	 * the dialog can be refilled after recreation without another lookup.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. A non-null value means a lookup is pending; it is saved as
	 * a Parcelable and restored in onCreate.
	 */
	AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
	/**
	 * This holds the uri whose live-stream lookup last failed, and isNewHtml uses it to
	 * skip repeating that lookup. It is volatile because the stream info callback writes it and
	 * the main thread reads it.
	 */
	volatile String lastHtml;
	/**
	 * True when the track resource arrays need expanding by the playlist manager service; then the
	 * playlist arrives by broadcast and is saved to a JSON file in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification; cleared the first time
	 * playlist and service are both available, whether or not playback actually starts.
	 */
	private boolean autoPlayPending;
	private boolean configChangeRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, kept only when needRefreshAction is true. progressWhenReady remembers
	 * that its progress view should expand once the menu exists, because showRefreshOption can run
	 * before onCreateOptionsMenu.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi connectionRef;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	/**
	 * -1 means not yet resolved; onCreate replaces it with StationNames.getDefaultId, and the
	 * share fallbacks pass it to StationNames.getName.
	 */
	int defaultColor = -1;
    /**
     * Ringtone request parked while a permission or system settings screen is open; the type is 1,
     * 2 or 3 as in requestRingtonePermission. -1 in both means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast so a quick run of mode changes replaces the shown text instead of
	 * queueing toasts.
	 */
	private Toast toast = null;
	/**
	 * Default tint until applyToolbarColor resolves the theme; secondaryColor starts equal to it.
	 */
	private int textColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * bindRequested blocks a second bindService while the first connection is still pending;
	 * onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Per-row context menu features; with these values only share is offered.
	 */
	private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

	private boolean blinkVisible = false;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once and
	 * takes precedence over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through serviceReference, so get() may return null; the
			// code below checks audioService before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateProgressDisplay();
			// Restores the pause blink when the screen reconnects to a paused session of this
			// playlist.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			// Reconciles the two playlists. If the service already holds a non-empty copy of this
			// list, the activity adopts the service's copy so its current index and state are
			// shown; if the service holds nothing, it gets this activity's list. A non-empty list
			// from another playlist is left in place.
			if (playlist != null && audioService != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0)
                {
                	if (playlist.isSamePlaylist(newPlaylist))
                	{
		                playlist = newPlaylist;
		                audioService.playerType = 3;
	                    audioService.setPaused(false);
	                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	                    if (adapter != null)
	                    {
		                    adapter.setPlaylist(newPlaylist);
	                    }
                	}
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                }
	            // Autoplay may start only when the service is stopped or is paused on a different
	            // playlist, so reconnecting never restarts a session of this list. Example: paused
	            // on this list gives false, paused on another gives true.
	            boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
	            // An explicit track beats the generic autoplay; the early return keeps the block
	            // below from also playing track 0.
	            if (autoPlayTrack >= 0)
	            {
		            if (canAutoPlay) playTrack(autoPlayTrack);
		            autoPlayTrack = -1;
		            autoPlayPending = false;
		            return;
	            }
	            if (autoPlayPending)
	            {
		            if (canAutoPlay) playTrack(0);
		            autoPlayPending = false;
	            }
            }
		}

		@Override public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override public void onServiceConnected(ComponentName name, IBinder service)
        {
            // On connect the cache service is pointed at the shared cache file and the
            // per-activity cache file is merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
	        audioCacheService.switchTo("audio_cache.dat");
	        audioCacheService.mergeAndDelete("Radio173878_cache.dat");
        }

        @Override public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            connectionRef = null;
        }
    };

	/**
	 * Each tick flips the elapsed-time view between visible and invisible; blinkVisible holds the
	 * state for the next flip.
	 */
	private BlinkController blinkRunner = new BlinkController(new Runnable() {
		@Override public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and elapsed time from the service position, then reposts itself after
	 * 1000 ms only while the service is playing, so the loop ends by itself on pause or stop. A
	 * position of -1 shows "0:00"; otherwise TimeFormatter formats the value.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override public void run() {
			if (audioService != null)
			{
				int currentPosition;
				
				if (seekBar != null)
				{
					currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					// The repost goes on the seek bar when it exists and on the time view when it
					// does not, the view whose update it drives.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

    /**
     * Most UI updates pass through this check so that a session of another playlist in the shared
     * service does not change this screen.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * After stopping, the time view is forced visible so a blink cycle that ended on the hidden
	 * phase does not leave it blank.
	 */
	private void stopBlinking()
	{
		if (blinkRunner != null && timeCurrentView != null)
		{
			blinkRunner.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkRunner != null)
		{
			blinkRunner.start();
		}
	}

	/**
	 * The seek bar is looked up lazily because onStop clears the reference.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Resolves the cache-relative name to a file path through the cache service and checks the
	 * file exists. Returns false when the cache service is not bound or the name is null or empty.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a list. Callers assign playlist before calling, so the
		// equals test compares the service's list with the new one. When the service plays another
		// playlist the method returns without handing anything over. Otherwise the current index
		// is taken from the service's list if that slot still holds the service's current item; if
		// not, it is searched by indexOf and then by uri. Example: the service's list says index 4
		// but its current item sits at 2 in the new list, so index 2 is selected.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();
				if (!serviceList.equals(playlist))
				{
					if (!serviceList.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							currentIndex = newPlaylist.indexOf(serviceItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index of -1 or one past the new list's end leaves the new list's own
					// current index untouched.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state so rows and saved state match
				// what is playing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
    {
	    /**
	     * Ignores every broadcast while the service plays another playlist.
	     */
	    @Override public void onReceive(Context context, Intent intent)
        {
	        String action = intent.getAction();
	        if (!isPlayingThisPlaylist())
	        {
		        return;
	        }
            if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action))
            {
	            String playbackStateText = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws for a null or unknown name, so the sender must put
                // a valid state name in this extra.
                switch (AudioService.PlaybackState.valueOf(playbackStateText))
                {
                    // A new track is loading: show its title, show pause, stop blinking and
                    // restart the progress display at zero.
                    case Preparing:
	                    if (audioService != null)
	                    {
		                    setTrackTitle(audioService.getNowPlayingText());
	                    }
	                    updateControlButtons(true);
	                    stopBlinking();
	                    if (seekBar != null)
	                    {
		                    seekBar.setProgress(0);
	                    }
	                    setCurrentTimeText("0:00");
	                    break;
                    // The title is cleared on stop unless it is the "no track" text, which stays
                    // as a placeholder.
                    case Stopped:
                        resetProgress();
	                    updateControlButtons(false);
	                    stopBlinking();
	                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	                    {
		                    setTrackTitle("");
	                    }
                        break;
                    case Playing:
                        updateProgressDisplay();
                        updateControlButtons(true);
	                    stopBlinking();
                        break;
                    case Paused:
                        updateControlButtons(false);
	                    startBlinking();
                        break;
                    default:
                        break;
                }
	            // Rows show per-item playback state, so every state change redraws the list.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null)
	            {
		            adapter.notifyDataSetChanged();
	            }
            }
	        else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action))
	        {
		        if (seekBar != null)
		        {
			        int progress = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
			        seekBar.setProgress(progress);
			        setCurrentTimeText(TimeFormatter.format(progress));
		        }
		        else
		        {
			        int progress = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
			        setCurrentTimeText(TimeFormatter.format(progress));
		        }
	        }
            else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string. Non-empty text that arrives while the
                // service is stopped and a real title is showing blanks the title, so a stopped
                // player shows no stale track name.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
			            statusText != null && !statusText.equals(getString(R.string.no_track)))
		        {
			        nowPlayingText = "";
		        }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action))
            {
                // Playback errors are shown in the title area.
                final String message = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
                if (message != null)
                {
	                setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
	    @Override public void onReceive(Context context, Intent intent)
        {
        }
    }
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles results from Radio173878_PlaylistManager, which hands over the playlist through
		 * its static getCurrentPlaylist rather than through the intent.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Playlist newPlaylist;
			if ("com.ixlevan.lisbonradios.Radio173878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when the service has no list or plays
				// the old copy of this one, meaning it should move to the newly loaded copy.
				boolean playingOldPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded playlist starts with repeat off and the saved shuffle mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playbackOrder = getPlaylistMode();
				newPlaylist = Radio173878_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Saving right after loading writes the reset repeat mode and the saved
					// shuffle mode back to the JSON file.
					savePlaylist();
					if (playingOldPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateProgressDisplay();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.ixlevan.lisbonradios.Radio173878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is rebuilt by expanding the resource
				// arrays.
				loadPlaylistFromResources();
			}
			else if ("com.ixlevan.lisbonradios.Radio173878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playingOldPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playbackOrder = getPlaylistMode();

				newPlaylist = Radio173878_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (playingOldPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshOption();
			}
			else if ("com.ixlevan.lisbonradios.Radio173878.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ixlevan.lisbonradios.Radio173878.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// This local statusText shadows the field; it holds the manager's status name, and
				// only ERROR_EXPANDING has an effect here.
				String statusText = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshOption();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

    /**
     * Labels for analytics events: the activity type and its title string.
     */
    @Override protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

	@Override protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio173878_activity_title);
	}

	@Override protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	@Override protected boolean isToolbarEnabled()
    {
        return true;
    }

	@Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

	@Override protected void onUserLeaveHint()
	{
	}

	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Parent navigation is decided by the shared helper with the "material" style name.
	 */
	@Override protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	@Override protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Request code 50 comes from requestWriteSettingsPermission. If write-settings access is
        // now granted, the parked ringtone request resumes with its saved type and position; if
        // not, it is dropped.
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestType != -1 && pendingRequestIndex != -1)
                    {
                        requestRingtonePermission(pendingRequestType, pendingRequestIndex);
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
                break;
            default:
            	break;
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed()
	{
	    super.onBackPressed();
	}
	
	@Override public void onClick(View view)
	{
		// Handles the transport controls and the shuffle and repeat indicators.
		if (view != null)
		{
			switch (view.getId())
			{
                case R.id.play:
                    if (audioService != null)
                    {
                        // The service gets this playlist before the play action so the TRACK_INDEX
                        // extra, the current index or 0 without a playlist, refers to this list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent tempIntent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        tempIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        tempIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                        startService(tempIntent);

	                    getEventName();
	                    getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent tempIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(tempIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent tempIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(tempIntent);
                    }
                    break;
                case R.id.prev:
                	// When the service plays this list it moves the track; otherwise only the
                	// selection in the local list moves and the rows are redrawn, without starting
                	// playback.
                	if (isPlayingThisPlaylist())
	                {
		                Intent tempIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		                startService(tempIntent);
	                }
                    else if (playlist != null)
	                {
		                playlist.previous();
		                RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                if (adapter != null)
		                {
			                adapter.notifyDataSetChanged();
		                }
	                }
	                else
                    {
	                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                	break;
                case R.id.next:
                	if (isPlayingThisPlaylist())
	                {
		                Intent tempIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		                startService(tempIntent);
	                }
	                else if (playlist != null)
	                {
		                playlist.next(Playlist.AdvanceReason.MANUAL);
		                RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                if (adapter != null)
		                {
			                adapter.notifyDataSetChanged();
		                }
	                }
	                else
                    {
	                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
	                // The shuffle indicator toggles between the two modes with a toast confirming
	                // the new one.
	                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
	                {
		                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	                }
	                else
	                {
		                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	                }
	                break;
                case R.id.indicator_repeat:
	                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF;
	                // with no playlist the cycle starts from OFF. Example: pressing it twice from
	                // OFF gives ALL_TRACKS.
	                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	                switch (mode)
	                {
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
                    break;
			}
		}
	}

    private void setTrackTitle(String newText)
    {
        // statusText keeps the shown title for saved state and for the "no track" comparisons in
        // the broadcast receiver.
        statusText = newText;
	    if (trackTitleView == null)
	    {
		    trackTitleView = (TextView) findViewById(R.id.track_title);
	    }
        if (trackTitleView != null)
        {
            trackTitleView.setText(newText);
        }
    }

    private void setCurrentTimeText(String newText)
    {
    	// Looked up lazily; the view may not exist yet when a broadcast arrives.
    	if (timeCurrentView == null)
    	{
    		timeCurrentView = (TextView) findViewById(R.id.time_current);
    	}
    	if (timeCurrentView != null)
    	{
    		timeCurrentView.setText(newText);
    	}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is promoted to the toolbar with its icon when shareMenuShown is set;
		// otherwise it is removed.
		if (shareMenuShown)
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
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item survives only when needRefreshAction is set. If showRefreshOption ran
		// before this menu existed, progressWhenReady asks for the item's progress view to expand
		// now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				showRefreshOption();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
    }
	
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		// done makes the shown cases return true without asking super; the shuffle cases leave it
		// false, so super still gets those items.
		boolean done = false;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					done = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					done = true;
				}
                break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					done = true;
				}
				break;
			case R.id.stop:
				if (audioService != null)
                {
                    Intent tempIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(tempIntent);
                }
				done = true;
				break;
			case R.id.refresh:
				// Refresh saves the scroll position first, then rebuilds the playlist by expanding
				// the resource arrays.
				savePlaybackState();
				loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
				break;
			case R.id.share:
            {
	            String shareText = "";
                // Share text priority: the service's now playing text plus the current item's uri
                // while the service is active; otherwise the selected playlist item through
                // listeningToText; then the station name. Example: now playing "Morning Show" and
                // an item with a url gives the formatted listening_to text for "Morning Show", a
                // space and the uri.
                if (audioService != null && audioService.isActive())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
	                AudioItem item1 = audioService.getCurrentItem();
	                if (item1 != null && item1.hasUrl())
	                {
		                if (shareText.length() > 0)
		                {
			                shareText += " ";
		                }
		                shareText += item1.uri;
	                }
	            }
	            else
	            {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
	                    AudioItem item1 = playlist.getCurrentItem();
	                    shareText = listeningToText(item1);
                    }
                }
                if (shareText.length() == 0)
                {
	                shareText = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                done = true;
                break;
            }
			default:
				break;
		}
		return done || super.onOptionsItemSelected(item);
	}
	
	@Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Radio173878_activity_title);

	    // The control bar is inflated into the stub; if inflation yields nothing the stub is
	    // hidden. Buttons are looked up only after this step because they live in the inflated
	    // layout.
	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null)
	    {
		    stub.setLayoutResource(R.layout.radio_controls);
		    stub.setInflatedId(-1);
		    View inflated = stub.inflate();
		    if (inflated == null)
		    {
			    stub.setVisibility(View.GONE);
		    }
	    }

	    if (playButton == null)
	    {
		    playButton = (ImageButton) findViewById(R.id.play);
	    }

	    if (playButton != null)
	    {
		    playButton.setOnClickListener(this);
	    }

	    if (pauseButton == null)
	    {
		    pauseButton = (ImageButton) findViewById(R.id.pause);
	    }

	    if (pauseButton != null)
	    {
		    pauseButton.setOnClickListener(this);
	    }

	    if (stopButton == null)
	    {
		    stopButton = (ImageButton) findViewById(R.id.stop);
	    }

	    if (stopButton != null)
	    {
		    stopButton.setOnClickListener(this);
	    }

	    recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    if (defaultColor == -1)
	    {
		    defaultColor = StationNames.getDefaultId(this);
	    }
	    boolean gettingTrackInfo = false;
        // Restores the dialog contents, title and refresh flags written by onSaveInstanceState. A
        // pending track item means a lookup was in flight, which counts as fetching track info.
        if (savedInstanceState != null)
        {
	        gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        showingTrackInfo = gettingTrackInfo;
	        lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                gettingTrackInfo = true;
            }
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null)
	        {
		        setTrackTitle(statusText);
	        }
	        progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
	    Intent intent = getIntent();
	    boolean restoredFromNotification = false;
	    if (intent != null)
	    {
		    // Autoplay requests are honoured only on a fresh launch, so recreating the activity on
		    // rotation never restarts playback.
		    autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
		    restoredFromNotification = intent.getBooleanExtra("fromNotification", false);
	    }
	    // Returning from a playback notification must not start playback again, so it gets no
	    // autoplay either.
	    autoPlayPending = savedInstanceState == null && !restoredFromNotification;

	    // When the manager is not already loading or expanding, this activity starts the work
	    // itself; otherwise its pending broadcast will deliver the playlist.
	    if (!Radio173878_PlaylistManager.isLoadingOrExpanding(this))
	    {
		    playlistExpandable = Playlist.isExpandable(this, R.array.Radio173878_track_types, R.array.Radio173878_track_files);
		    if (playlistExpandable)
		    {
			    // Expandable lists are loaded from the saved file with a maximum age of 86,400,000
			    // ms, which is 24 hours.
			    needRefreshAction = true;
			    // Force a reload when the track info is being shown or fetched.
			    loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
		    }
		    else
		    {
			    // A non-expandable list is built in place from the resource arrays, so no manager
			    // round trip or broadcast is needed.
			    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			    expander.path = "Radio173878/radio_playlist_8";
			    Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
					    R.array.Radio173878_track_files,
					    R.array.Radio173878_track_titles,
					    R.array.Radio173878_track_descriptions,
					    R.array.Radio173878_track_types);
			    resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
			    resourceExpander.shuffleMode = getPlaylistMode();
			    resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
			    resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
			    refreshPlaylistView();
		    }
	    }
	    else
	    {
		    // While the manager is busy, a fresh launch still recomputes whether the list is
		    // expandable; after recreation the saved flags are kept.
		    if (savedInstanceState == null)
		    {
			    playlistExpandable = Playlist.isExpandable(this, R.array.Radio173878_track_types, R.array.Radio173878_track_files);
			    needRefreshAction = playlistExpandable;
		    }
		    if (Radio173878_PlaylistManager.isExpanding(this))
		    {
			    showRefreshOption();
		    }
	    }
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	    AdManager.loadBanner(this, adLayout);
	    // The current display rotation is recorded at creation.
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null)
	    {
		    lastRotation = display.getRotation();
	    }

	    // -1 asks applyToolbarColor to take the text color from the toolbar theme.
	    applyToolbarColor(-1);
    }

	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// The saved preference wins; without one the mode comes from the playlist, then the
		// service, then SEQUENTIAL. ShuffleMode.valueOf throws if the saved text is not a constant
		// name.
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode playbackOrder = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (playbackOrder == null)
		{
			if (playlist != null)
			{
				playbackOrder = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playbackOrder = audioService.getShuffleMode();
			}
			else
			{
				playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}

	private void refreshPlaylistView()
	{
		// The adapter is created on the first call and only gets the new playlist afterwards, so
		// row views are reused across reloads.
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173878));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
        // Autoplay can only happen once both playlist and service exist; this path handles the
        // case where the playlist arrives after the service connected. The rule is the same as in
        // onServiceConnected: only when the service is stopped, or paused on another playlist.
        if (playlist != null && audioService != null)
        {
	        if (autoPlayTrack >= 0)
	        {
		        boolean playingOldPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		        if (audioService.isStopped() || (audioService.isPaused() && !playingOldPlaylist))
		        {
			        playTrack(autoPlayTrack);
		        }
		        autoPlayTrack = -1;
	        }
	        else
	        {
		        if (!autoPlayPending)
		        {
			        // Nothing is pending, and autoPlayPending is already false.
			        return;
		        }
		        boolean playingOldPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		        if (audioService.isStopped() || (audioService.isPaused() && !playingOldPlaylist))
		        {
			        playTrack(0);
		        }
	        }
	        autoPlayPending = false;
        }
	}

	void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to the top row when nothing was saved.
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    void savePlaybackState()
    {
	    if (layoutManager == null)
	    {
		    return;
	    }
        // The first fully visible row is saved; -1, when no row is fully visible, becomes 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
	    {
		    listIndex = 0;
	    }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    if (prefs == null)
	    {
		    return;
	    }
        SharedPreferences.Editor editor = prefs.edit();
	    if (editor == null)
	    {
		    return;
	    }

        editor.putInt(LIST_INDEX, listIndex);
	    if (playlist != null)
	    {
		    // The playback state name and current index are saved next to the scroll position;
		    // commit writes synchronously before the method returns.
		    editor.putString(PLAYER_STATE, playlist.playbackState.name());
		    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
	    }
        editor.commit();
    }

	private void loadPlaylist(long maxAge)
	{
		// Asks the playlist manager to load the saved JSON playlist, passing maxAge in
		// milliseconds; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast.
		final Intent loadIntent = new Intent(
				"com.ixlevan.lisbonradios.Radio173878.PlaylistManager.action.LOAD",
				null,
				this,
				Radio173878_PlaylistManager.class);
		loadIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173878_playlist.json");
		loadIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void loadPlaylistFromResources()
	{
		final Intent expandIntent = new Intent(
				"com.ixlevan.lisbonradios.Radio173878.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio173878_PlaylistManager.class);
		// The seeded playlist carries only path, modes and id; the tracks come from the resource
		// array ids placed in the intent below. It must be set on the manager before the intent is
		// sent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio173878/radio_playlist_8";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio173878_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173878_track_files);
		expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173878_track_titles);
		expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173878_track_descriptions);
		expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173878_track_types);
		expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173878_playlist.json");
		// The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not save again.
		expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshOption();
	}
	
	private void hideRefreshOption()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}
	
	private void showRefreshOption()
	{
		// Without a menu item yet, progressWhenReady is set so onCreateOptionsMenu expands the
		// progress view later; with an item it expands now and the flag clears.
		boolean stop;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			stop = false;
		}
		else
		{
			stop = true;
		}
		progressWhenReady = stop;
	}
	
	@Override public void onResume()
	{
		super.onResume();
	}
	
	@Override protected void onRestart()
	{
        super.onRestart();

	    // Returning to an expandable list re-syncs with the manager: a list that was only expanded
	    // is expanded again, and a saved one is reloaded if no older than 24 hours.
	    if (playlistExpandable)
	    {
		    AdManager.onRestart();
		    PlaylistStatus status = Radio173878_PlaylistManager.getStatus(this);
		    if (status == PlaylistStatus.EXPANDED)
		    {
			    loadPlaylistFromResources();
		    }
		    else if (status == PlaylistStatus.SAVED)
		    {
			    loadPlaylist(86400000L);
		    }
	    }
	}

	@Override public void onStart()
	{
		super.onStart();

        // The player type preference is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with player type 3 and BIND_AUTO_CREATE, so the service is
        // created if needed; the connection callback finishes the setup.
        if (!serviceBound && !bindRequested)
		{
            bindRequested = true;

			final Intent audioIntent = new Intent(
					"com.ixlevan.lisbonradios.audio.action.START",
					null,
					this,
					AudioService.class);
			audioIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls them, so a start-stop cycle never registers one twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
	            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

	    if (setRingtoneReceiver == null)
	    {
		    IntentFilter intentFilter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
		    intentFilter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null)
		    {
			    localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		    }
	    }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.lisbonradios.Radio173878.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.ixlevan.lisbonradios.Radio173878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.lisbonradios.Radio173878.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.ixlevan.lisbonradios.Radio173878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.ixlevan.lisbonradios.Radio173878.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
	            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

		// Refreshes the title, time and buttons right away when the service is already bound and
		// playing this list.
		updateProgressDisplay();
	}

	@Override protected void onToolbarSwatchReady(int vibrantColor, int textColor)
	{
		// -1 means the palette gave no color, so the control bar keeps its background.
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	private void applyToolbarColor(int textColor)
	{
		// With -1 the text color comes from the toolbar theme; if the theme attribute does not
		// resolve, the previous color stays, initially 0xDFFFFFFF.
		if (textColor == -1)
		{
			int defaultResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (defaultResId != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, defaultResId));
				this.textColor = textColor;
			}
		}
		else
		{
			this.textColor = textColor;
		}
		// secondaryColor follows the text color unless the theme supplies a secondary one derived
		// from it.
		secondaryColor = this.textColor;
		int textResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (textResId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, textResId), this.textColor);
		}

		// Tints the play, pause and stop icons and colors the title and time texts with the chosen
		// color.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.textColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(this.textColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null)
		{
			stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	@Override public void onStop()
	{
		super.onStop();

		// The list is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable && !Radio173878_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// After unbinding both flags reset, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again; a null trackTitleView also makes
		// updateProgressDisplay refresh the title after the restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshOption();
	}

    @Override public void onDestroy()
    {
	    // The track info lookup and its pending item are dropped before the activity goes away.
	    if (trackInfoTask != null)
	    {
		    trackInfoTask.cancel(true);
		    trackInfoTask = null;
	    }

	    pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override public void onPause()
    {
        super.onPause();
	    // The scroll position is saved on every pause. configChangeRetained is cleared here and
	    // set again in onRetainCustomNonConfigurationInstance, which runs only when the activity
	    // is being recreated for a configuration change.
	    savePlaybackState();
	    configChangeRetained = false;
    }

	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		configChangeRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override public void onSaveInstanceState(Bundle savedInstanceState)
	{
        super.onSaveInstanceState(savedInstanceState);
		// Keys mirror those read in onCreate. The scroll offset is read from the dialog only while
		// it is showing; otherwise the last stored value is saved.
		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

    private void updateControlButtons(boolean playing)
    {
	    // Pause shows and play hides only when playing is true and the service is playing this
	    // list; in every other case play shows. Example: the service plays another playlist, so
	    // this screen shows play even though audio is running.
	    boolean playingPlaylist = playing && isPlayingThisPlaylist();

	    if (playButton == null)
	    {
		    playButton = (ImageButton) findViewById(R.id.play);
	    }

	    if (playButton != null)
	    {
		    if (playingPlaylist)
		    {
			    playButton.setVisibility(View.GONE);
		    }
		    else
		    {
			    playButton.setVisibility(View.VISIBLE);
		    }
	    }

	    if (pauseButton == null)
	    {
		    pauseButton = (ImageButton) findViewById(R.id.pause);
	    }

	    if (pauseButton != null)
	    {
		    if (playingPlaylist)
		    {
			    pauseButton.setVisibility(View.VISIBLE);
		    }
		    else
		    {
			    pauseButton.setVisibility(View.GONE);
		    }
	    }
    }

	private void setShuffleMode(Playlist.ShuffleMode newMode, String modeText)
	{
		// The mode goes to the local list and to the service's list, which may be another object,
		// and is saved as the preference that getPlaylistMode reads first. Options menu calls pass
		// null text and get no toast.
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = newMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (modeText != null && modeText.length() > 0)
		{
			showToast(modeText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode newMode, String modeText)
	{
        // The mode goes to the service, the local list and the REPEAT_MODE preference.
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (modeText != null && modeText.length() > 0)
		{
			showToast(modeText);
		}
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0)
		{
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
		}
	}
	
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
            // The OK and cancel handlers clear showingTrackInfo so a later recreation does not
            // reopen the dialog.
            case DIALOG_TRACK_INFO:
				{
					LayoutInflater inflater = LayoutInflater.from(this);
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
				}
				break;
            case DIALOG_GETTING_TRACK_INFO:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the lookup, and removeDialog discards
                    // the dialog so the next show creates a new one.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each section's heading, divider line and text show only when its field is
				// non-empty; a missing title uses the "no title" string.
				if (showingTrackInfo && trackInfoView != null)
				{
			        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			        if (titleText != null)
			        {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
				            titleText.setText(trackInfoTitle);
						}
				        else
				        {
				            titleText.setText(getString(R.string.track_has_no_title));
				        }
		            }

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (scHeading != null)
						{
							scHeading.setVisibility(View.VISIBLE);
						}
						if (scLine != null)
						{
							scLine.setVisibility(View.VISIBLE);
						}
						if (scText != null)
						{
							scText.setText(trackInfoShoutcast);
							scText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (scHeading != null)
						{
							scHeading.setVisibility(View.GONE);
						}
						if (scLine != null)
						{
							scLine.setVisibility(View.GONE);
						}
						if (scText != null)
						{
							scText.setVisibility(View.GONE);
						}
					}

					View descHeading = trackInfoView.findViewById(R.id.description_heading);
					View descLine = trackInfoView.findViewById(R.id.description_line);
					TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descHeading != null)
						{
							descHeading.setVisibility(View.VISIBLE);
						}
						if (descLine != null)
						{
							descLine.setVisibility(View.VISIBLE);
						}
						if (descText != null)
						{
							descText.setText(trackInfoDescription);
							descText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll offset is applied in a posted runnable so it runs
								// after the new text is laid out; set earlier, it could be clamped
								// to the old content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descHeading != null)
						{
							descHeading.setVisibility(View.GONE);
						}
						if (descLine != null)
						{
							descLine.setVisibility(View.GONE);
						}
						if (descText != null)
						{
							descText.setVisibility(View.GONE);
						}
					}
				}
				break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Starts the lookup matching the item type: live streams go to StreamInfoTask,
                // assets to AssetInfoTask and other items to FileInfoTask. Each task reports
                // through a listener or callback that ends in showTrackInfo, and trackInfoTask
                // keeps it so it can be cancelled.
                final AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
			            // Live streams whose last lookup failed (lastHtml) skip the
			            // network request and show empty info at once.
			            if (isNewHtml(item.uri))
			            {
				            // The live-stream branch returns before the general assignment of
				            // pendingTrackItem below, so it is set here as well.
				            pendingTrackItem = item;
				            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio173878StreamInfoListener(this, item));
				            trackInfoTask = streamInfoTask;
				            streamInfoTask.execute(new String[]{item.uri});
				            return;
			            }
			            showTrackInfo(item, TrackInfo2.empty());
			            return;
				    }
                    pendingTrackItem = item;
                    InfoCallback callback = new Radio173878TagInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            // The asset path joins the playlist folder and the item uri. Example:
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                            // folder uses the uri alone.
                            String uri = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the pending state is cleared and a
                            // failure runnable is posted to the handler rather than run inside
                            // onPrepareDialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Radio173878AssetInfoFailedRunnable(this, item));
                            }
                            return;
                        }
                    }
                    FileInfoTask fileInfoTask = new FileInfoTask(callback);
                    trackInfoTask = fileInfoTask;
                    fileInfoTask.execute(new String[]{item.uri});
                    return;
                }
                // Without a pending item there is nothing to look up, so a runnable is posted to
                // report that no track info is available.
                if (handler != null)
                {
                    handler.post(new Radio173878NoTrackInfoRunnable(this));
                }
				break;
            }
			default:
				break;
		}
	}

    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Pending state clears at once; the dialog work is posted to the handler so it runs on the
        // main thread even when called from a task callback.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String line;
                    // TrackInfo2.empty() is compared by reference, so only that exact object
                    // counts as no info. With info, the station title gets the current song after
                    // a blank line, followed by status, listener counts, peak, maximum and
                    // bitrate, one per line.
                    if (info != null && info != TrackInfo2.empty())
                    {
	                    String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator +
                                    info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        line =
                                getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        line = "";
                    }
	                // Artist, album and year are blanked; the description comes from the playlist
	                // item, and the scroll restarts at the top.
	                trackInfoShoutcast = line;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
	                isNewHtml(item.uri);
                }
            });
        }
    }

	private boolean isNewHtml(String uri)
	{
		// True for any uri other than lastHtml; a null uri gives false.
		return uri != null && !uri.equals(lastHtml);
	}

	private String listeningToText(AudioItem item)
	{
		// Builds "title (artist, album, year)" from the non-empty parts, then appends the uri when
		// the item has one. Example: title "Song", artist "A", no album, year "1999" gives "Song
		// (A, 1999)" followed by a space and the uri. With no title only the uri is used; with
		// neither, an empty string fills the listening_to format.
		String listeningTo = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				boolean needArtist = artist != null && artist.length() > 0;
				boolean needAlbum = album != null && album.length() > 0;
				boolean needYear = year != null && year.length() > 0;
				if (needArtist || needAlbum || needYear)
				{
					String details = title + " (";
					if (needArtist)
					{
						details += artist;
						if (needAlbum)
						{
							details += ", " + album;
						}
						if (needYear)
						{
							details += ", " + year;
						}
					}
					else if (needAlbum)
					{
						details += album;
						if (needYear)
						{
							details += ", " + year;
						}
					}
					else if (needYear)
					{
						details += year;
					}
					details += ")";
					title = details;
				}
				if (item.hasUrl())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				listeningTo = title;
			}
			else
			{
				final String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					listeningTo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons, so callers switch on which button was pressed.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private boolean canWriteSettings()
	{
		// Write-settings access is a separate runtime check only from API 23 on; earlier versions
		// grant it at install time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	private void requestWriteSettingsPermission(final int type, final int position)
	{
		// The request is parked before the system screen opens, and onActivityResult with code 50
		// resumes or drops it.
		pendingRequestType = type;
		pendingRequestIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingRequestIndex = -1;
					}
				});
	}

	private String ringtoneTypeName(int type)
	{
		// Maps a RingtoneManager type to its display name; the parameter is reused to hold the
		// string resource id. Any other type throws IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				type = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				type = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				type = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(type);
	}

	private void setRingtoneForItem(int position, int type)
	{
		// Checks run in order: external storage mounted, playlist present, position valid, item
		// not a live stream, and telephony when the target is the ringtone. Only when all pass is
		// SetRingtoneService started with the item, folder and type.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
		else
		{
			if (playlist != null)
			{
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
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
		}
	}

	private void requestRingtonePermission(int requestType, int position)
	{
        // The request type doubles as the permission request code: 1 ringtone, 2 notification, 3
        // alarm, the same numbers onRequestPermissionsResult switches on.
        pendingRequestType = requestType;
        pendingRequestIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform says a rationale is due, the request waits for the user's OK in a
			// confirm dialog; cancelling clears the parked request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Radio173878.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingRequestIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingRequestIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		}
		else
		{
			// With storage permission already held, the action runs at once and the parked request
			// clears.
			switch (requestType)
			{
				case 1:
					setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingRequestIndex = -1;
		}
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// The position comes from pendingRequestIndex parked by requestRingtonePermission,
				// since the permission callback carries only the request code.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForItem(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForItem(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForItem(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every request code, including ones passed to super.
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

    @Override public boolean onContextItemSelected(MenuItem item)
    {
	    int itemId = item.getItemId();
		// The item id is the playlist position set in onCreateItemContextMenu; -1 carries no
		// position, so super handles it.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		int menuType = item.getGroupId();
	    switch (menuType)
	    {
		    case CONTEXT_MENU_TRACK_INFO_ID:
			    if (playlist != null)
			    {
				    AudioItem audioItem = playlist.getItem(itemId);
				    if (audioItem != null)
				    {
					    // Only the item is stored here; onPrepareDialog for
					    // DIALOG_GETTING_TRACK_INFO reads it and starts the lookup.
					    pendingTrackItem = audioItem;
					    showDialog(DIALOG_GETTING_TRACK_INFO);
				    }
			    }
			    break;
		    case CONTEXT_MENU_RINGTONE_ID:
			    if (ringtoneEnabled)
			    {
				    // Ringtone, notification and alarm actions need write-settings access first,
				    // then the storage permission.
				    if (canWriteSettings())
				    {
					    requestRingtonePermission(1, itemId);
				    }
				    else
				    {
					    requestWriteSettingsPermission(1, itemId);
				    }
			    }
			    break;
		    case CONTEXT_MENU_NOTIFICATION_ID:
			    if (notificationEnabled)
			    {
				    if (canWriteSettings())
				    {
					    requestRingtonePermission(2, itemId);
				    }
				    else
				    {
					    requestWriteSettingsPermission(2, itemId);
				    }
			    }
			    break;
		    case CONTEXT_MENU_ALARM_ID:
			    if (alarmEnabled)
			    {
				    if (canWriteSettings())
				    {
					    requestRingtonePermission(3, itemId);
				    }
				    else
				    {
					    requestWriteSettingsPermission(3, itemId);
				    }
			    }
			    break;
		    case CONTEXT_MENU_SHARE_ID:
			    if (shareEnabled)
			    {
				    Intent shareIntent = null;
				    if (playlist != null)
				    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
	                        String shareText = listeningToText(audioItem);
	                        // If the formatted text is empty, the station name is shared instead.
	                        if (shareText.length() == 0)
	                        {
		                        shareText = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
	                        }
	                        shareIntent = new Intent(Intent.ACTION_SEND);
	                        shareIntent.setType("text/plain");
	                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
		    case 11:
			    // Download the item, then play it.
			    if (playlist != null)
			    {
				    AudioItem audioItem = playlist.getItem(itemId);
				    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				    {
					    // Each PendingIntent gets its own request code from RequestCodes.next();
					    // PendingIntents whose intents differ only in extras would otherwise match
					    // and replace one another. The play intent carries the track index,
					    // playlist id, manager prefix, title and a pending load intent for the
					    // playlist file.
					    int requestCode = RequestCodes.next();
					    Playlist playlistCopy = playlist;
					    String trackTitle = audioItem.title;
					    Intent autoPlayIntent = new Intent(
							    "com.ixlevan.lisbonradios.audio.action.PLAY",
							    null,
							    this,
							    AudioService.class);
					    autoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", itemId);
					    autoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
					    if (playlistCopy != null)
					    {
						    autoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", playlistCopy.id);
					    }
					    autoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX", Radio173878_PlaylistManager.getActionPrefix());
					    if (trackTitle != null && !trackTitle.isEmpty())
					    {
						    autoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", trackTitle);
					    }
					    Intent loadIntentTemp = Radio173878_PlaylistManager.createLoadIntent(
							    this,
							    "Radio173878_playlist.json");
					    autoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT",
							    PendingIntent.getService(this, RequestCodes.next(), loadIntentTemp, 0));
					    PendingIntent pendingIntent = PendingIntent.getService(
							    this,
							    requestCode,
							    autoPlayIntent,
							    0);
					    if (pendingIntent != null)
					    {
						    // With the cache service bound the download is queued directly;
						    // otherwise a DOWNLOAD intent with the autoplay intent starts the
						    // service.
						    if (audioCacheService != null)
						    {
							    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						    }
						    else
						    {
							    Intent downloadAutoPlayIntent = new Intent(
									    "com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
									    null,
									    getApplicationContext(),
									    AudioCacheService.class);
							    downloadAutoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
							    downloadAutoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
							    downloadAutoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", pendingIntent);
							    startService(downloadAutoPlayIntent);
						    }
						    getEventName();
						    getActivityTitleForAnalytics();
					    }
					    else
					    {
						    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					    }
				    }
			    }
			    break;
		    case 12:
			    // Download the item.
			    if (playlist != null)
			    {
				    AudioItem audioItem = playlist.getItem(itemId);
				    // Only downloadable items that are not live streams can be downloaded.
				    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				    {
					    if (audioCacheService == null)
					    {
						    Intent downloadIntent = new Intent(
								    "com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
								    null,
								    getApplicationContext(),
								    AudioCacheService.class);
						    downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
						    downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
						    startService(downloadIntent);
					    }
					    else
					    {
						    audioCacheService.requestDownload(audioItem.uri);
					    }
				    }
			    }
			    break;
		    case 13:
			    // Cancel the download.
			    if (playlist != null && audioCacheService != null)
			    {
				    AudioItem audioItem = playlist.getItem(itemId);
				    if (audioItem != null)
				    {
					    audioCacheService.cancelDownload(audioItem.uri);
				    }
			    }
			    break;
		    case 14:
		    case 15:
			    playTrack(itemId);
			    getEventName();
			    getActivityTitleForAnalytics();
			    break;
		    case 16:
			    // Pause the item when it is the one playing.
			    if (audioService != null && playlist != null
					    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
			    {
				    audioService.playerType = 3;
				    audioService.setPaused(false);
				    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			    }
			    break;
		    case 17:
			    // Stop the item when it is the one playing.
			    if (audioService != null && playlist != null
					    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
			    {
				    audioService.playerType = 3;
				    audioService.setPaused(false);
				    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			    }
			    break;
		    case 18:
			    // Resetting the current item also resets the player; any other item only has its
			    // stored progress set to 0, which needs the cache service. Rows redraw when
			    // something changed.
			    if (audioService != null && playlist != null)
			    {
				    boolean reload = false;
				    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				    {
					    audioService.playerType = 3;
					    audioService.setPaused(false);
					    audioService.reset();
					    if (audioCacheService != null)
					    {
						    audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
					    }
					    reload = true;
				    }
				    else if (audioCacheService != null)
				    {
					    audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
					    reload = true;
				    }
				    if (reload)
				    {
					    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					    if (adapter != null)
					    {
						    adapter.notifyDataSetChanged();
					    }
				    }
			    }
			    break;
		    case 19:
			    // Delete the cached copy.
			    if (playlist != null)
			    {
				    AudioItem audioItem = playlist.getItem(itemId);
				    if (audioItem != null)
				    {
					    // Without a bound cache service the delete goes through a DELETE intent to
					    // the service.
					    if (audioCacheService == null)
					    {
						    Intent deleteIntent = new Intent(
								    "com.ixlevan.lisbonradios.AudioCache.action.DELETE",
								    null,
								    getApplicationContext(),
								    AudioCacheService.class);
						    deleteIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
						    startService(deleteIntent);
					    }
					    else
					    {
						    audioCacheService.deleteCached(audioItem.uri);
					    }
				    }
			    }
			    break;
		    default:
			    return super.onContextItemSelected(item);
	    }
        return true;
    }

	@Override public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Rows with an invalid position get no menu. The item id of every entry is the row
		// position, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position))
		{
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
			// The ringtone entry also needs telephony, matching the check in setRingtoneForItem.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(CONTEXT_MENU_RINGTONE_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(CONTEXT_MENU_NOTIFICATION_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(CONTEXT_MENU_ALARM_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(CONTEXT_MENU_SHARE_ID, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override public void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position)
    {
    	if (playlist != null)
        {
        	// The local selection moves even when the service is not bound, so the row shows as
        	// current.
        	playlist.setCurrentIndex(position);
        }
    	
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackNode = null;
        if (adapter != null)
        {
            // Nothing plays unless the adapter has a row at this position and the service exists.
            trackNode = (AudioItem) adapter.getItem(position);
        }

        if (trackNode != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPaused(false);

            Intent tempIntent = new Intent(
		            audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            tempIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", position);
            startService(tempIntent);
            // Clearing trackTitleView makes updateProgressDisplay fetch the new title from the
            // service.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the play intent so
            // onServiceConnected finishes the update; otherwise the display refreshes now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(tempIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
	            updateProgressDisplay();
            }
        }
    }

	private void savePlaylist()
	{
		final Intent saveIntent = new Intent(
				"com.ixlevan.lisbonradios.Radio173878.PlaylistManager.action.SAVE",
				null,
				this,
				Radio173878_PlaylistManager.class);
		saveIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173878_playlist.json");
		// The manager reads the playlist from its static slot, so it is set before the SAVE intent
		// is sent.
		Radio173878_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private static String getEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	void updateProgressDisplay()
	{
		// Acts only when the service plays this list. The title is refetched only when
		// trackTitleView is null, as after onStop or playTrack, and the one-second progress loop
		// starts only while playing.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.isActive())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
			else
			{
				setCurrentTimeText("0:00");
			}
            updateControlButtons(audioService.isPlaying());
        }
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so only a device reporting
		// PHONE_TYPE_NONE is treated as having none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Brings the cache state of every playlist item in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist and services are read and whose list is redrawn; the task
		 * reads the activity's fields from a background thread.
		 */
		Radio173878 activity;

		@Override protected final Object doInBackground(Object[] params)
		{
			// Returns whether any cache record changed, and the result decides whether
			// onPostExecute redraws the rows. Both loops stop early when the task is cancelled.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean storageReady = NetworkUtils.isStorageReady();
				boolean networkReady = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another list, so no item
					// counts as current.
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A record marked cached whose file is gone, or whose storage is
								// not ready, loses the flag. A DOWNLOADED record without the flag
								// gets it if the file exists, or drops back to NONE. Example:
								// cached true and the file missing gives setItemFlag false and
								// changed true.
								if (cacheItem.cached)
								{
									if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads are requested again only when downloads are
								// allowed. A PLAYING or STREAMING record that is not the service's
								// current item becomes STOPPED.
								if (networkReady && status == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.requestDownload(audioItem.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
								{
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped player leaves it
							// unchanged through continue.
							if (playingThis && isCurrent)
							{
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemState(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player only the file check runs. Items whose state already matches
					// the disk continue early, so changed is set only when a record was updated.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override protected final void onCancelled()
		{
		}

		@Override protected final void onPostExecute(Object result)
		{
			// The Boolean is unboxed from doInBackground's result; the rows are redrawn only when
			// something changed, the task was not cancelled and the list view exists.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
