/*
 * An activity that lists a radio playlist and drives a bound AudioService to play it, while
 * showing track title, elapsed time and play or pause state. The playlist reaches the screen by
 * one of two routes: onCreate builds it in place from resource arrays, or it asks
 * Radio173880_PlaylistManager to load or expand it, and the result comes back as a local broadcast
 * to PlaylistManagerReceiver. Either way the list is handed to the player through
 * syncServicePlaylist or playTrack. AudioServiceReceiver turns player broadcasts into label,
 * button and blink updates. onStart binds the service and registers the receivers, onStop undoes
 * both, and the one-shot auto-play flags are used up by whichever of onServiceConnected and
 * refreshList first sees both a playlist and a service. Long-pressing a row opens a context menu
 * for per-item actions: setting a sound after a permission flow, sharing, a track info dialog fed
 * by background tasks, and cache download or delete requests.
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

/**
 * The activity is its own click listener for the transport buttons and its own item and
 * context-menu listener for the adapter, which is why refreshList passes this three times when it
 * builds the PlaylistAdapter.
 */
public class Radio173880 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one helper serves every instance; in this class it is consulted by
     * isParentReachable.
     */
    private static AndromoActivity.AndromoHelper activityHelper = new AndromoActivity.AndromoHelper();
	
	private static boolean defaultEnabled = true;
    
    /**
     * Holds the text last passed to setTrackTitle, even when the title view is missing. It is
     * saved and restored with the instance state, and the Stopped and now-playing handlers compare
     * it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    
    /**
     * Set from onToolbarSwatchReady and used there as the background of the music controls bar.
     */
    private int toolbarColor;
    
    /**
     * -1 means no station has been chosen yet, and onCreate then replaces it with
     * StationNames.getDefaultId. The value is passed to StationNames.getName to build the fallback
     * share text.
     */
    int accentColor = -1;
	
	/**
	 * Request code of a sound-setting action held across a permission dialog or the system
	 * write-settings screen. The codes 1, 2 and 3 are the ringtone, notification and alarm menu
	 * groups, and -1 means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	
	/**
	 * List position of the item whose sound is being set, kept beside pendingPermissionRequest. -1
	 * means none, and every failure path resets both values together.
	 */
	private int pendingPermissionType = -1;
    
    /**
     * Refreshed from PodcastPreferences at the start of each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    
    /**
     * ARGB colour applied to the control icons and labels; applyThemeColor overwrites this default
     * of white with alpha 0xdf.
     */
    private int themeColor = 0xdfffffff;
    
    /**
     * Secondary colour derived from themeColor through the toolbar theme. It starts equal to
     * themeColor.
     */
    private int themeTextColor = 0xdfffffff;

    /**
     * Player reference taken from the binder in onServiceConnected. It stays null until then and
     * is cleared in onDestroy, so every use is null-checked.
     */
    private AudioService audioService;
    
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean audioBound = false;
    
    /**
     * Set as soon as bindService is called, so onStart and playTrack do not bind a second time
     * while the connection is still pending. onStop resets it after unbinding.
     */
    private boolean bindRequested = false;

    /**
     * Non-null exactly while registered with broadcastManager; onStart creates and registers it,
     * and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    
    /**
     * Along with notificationAllowed and alarmAllowed, decides both which sound entries
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = false;
    
    private boolean notificationAllowed = false;
	
	private boolean alarmAllowed = false;
	
	private boolean shareAllowed = true;
    
    /**
     * Decides whether onCreateOptionsMenu shows the share item as a toolbar action or removes it.
     */
    private boolean shareActionEnabled = true;
    
    /**
     * Registered in onStart and unregistered in onStop, like the other receivers; null means it is
     * not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Cache service taken from cacheServiceConnection. When it is null, the download and delete
     * menu actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    
    private boolean cacheServiceBound;
    
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheConnectionHandle;
    
    /**
     * Background cache check; onStop cancels it and drops the reference.
     */
    private CacheSyncTask infoTask;
    
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Saved with the instance state. It decides whether onStop saves the playlist and whether
     * onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    
    /**
     * Local broadcast manager created in onCreate; it must exist before onStart registers the
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Flipped on every blink tick, so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
 
    /**
     * Created when the activity object is constructed on the main thread, so runnables posted to
     * it from background callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    
    /**
     * True only for a fresh launch that did not come from a notification. It is cleared after the
     * first auto-play decision, so playback starts at most once per launch.
     */
    private boolean autoPlayOnStart;
    
    /**
     * Track index from the AutoPlayTrack launch extra, read only when there is no saved state. -1
     * means none, and it takes priority over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;
    
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean resumedFromRetain;
    
    /**
     * The playlist shown in the list. The load and expand broadcasts replace it, and
     * onServiceConnected swaps in the player's copy when both hold the same tracks.
     */
    private Playlist playlist;
    
    /**
     * Sets item which as the sound for the type that requestCode selects, after checking
     * WRITE_EXTERNAL_STORAGE. If that permission is missing, the method starts a request (with a
     * rationale dialog when the system asks for one) and returns; onRequestPermissionsResult then
     * finishes the job using the position stored in pendingPermissionType.
     */
    private void setAsSound(int requestCode, int which) {
        // Store pending values.
        pendingPermissionRequest = requestCode;
        pendingPermissionType = which;
        
        // Check the permission.
        if (ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted. Should we show a rationale?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show the rationale; the permission is requested if the user agrees.
				String message = getString(R.string.file_save_permission_request);
				// Both dialog buttons share this listener. Only the positive button goes on to the
				// system permission prompt, and any other choice drops the pending request.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Trigger a permission request.
								ActivityCompat.requestPermissions(Radio173880.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								// Failed. Only thing is to clear the pending values.
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
							}
						}
					}
				};
				// Runs when the rationale is dismissed with back or an outside tap, which counts
				// as a refusal.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Failed. Only thing is to clear the pending values.
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				};
				// The request code still sits in pendingPermissionRequest, so the positive button
				// can use it later.
				showPermissionRationale(message, listener, cancelListener);
			} else {
				// Permission has not been granted yet. Request it directly.
				ActivityCompat.requestPermissions(this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
			// Return here so the sound is not set while the permission is still outstanding.
			return;
		}
        
        // If we get here, permission already granted and we're OK..
        switch (requestCode) {
		    // Codes 1 to 3 equal MENU_GROUP_SET_RINGTONE, MENU_GROUP_SET_NOTIFICATION_SOUND and
		    // MENU_GROUP_SET_ALARM_SOUND, which onContextItemSelected passes in. For example,
		    // group 2 with position 4 sets item 4 as the notification sound.
		    case 1: {
		        setRingtoneOfType(which, RingtoneManager.TYPE_RINGTONE);
				break;
		    }
		    case 2: {
		        setRingtoneOfType(which, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
		    case 3: {
		        setRingtoneOfType(which, RingtoneManager.TYPE_ALARM);
				break;
		    }
			// Any other code does nothing, but still reaches the clearing below.
			default: {
				// Nothing to do.
				break;
			}
		}
		
		// Clear pending values.
		pendingPermissionRequest = -1;
		// Clearing here also stops a later onActivityResult with code 50 from replaying this
		// request.
		pendingPermissionType = -1;
	}

 	/**
 	 * Before Marshmallow no special grant exists, so the result is true; from Marshmallow on it is
 	 * whatever Settings.System.canWrite reports for this package.
 	 */
 	private boolean canWriteSettings() {
		// Only matters for Marshmallow and later, where writing settings needs
		// a special grant rather than a runtime permission.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/**
	 * Treats the device as phone-capable when no telephony service is returned. Only a reported
	 * PHONE_TYPE_NONE yields false, and that blocks only the ringtone type.
	 */
	private boolean isPhoneCapable() {
  		TelephonyManager telephonyManager =
  			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

  		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
 
    /**
     * Only the fully mounted state counts. A read-only mount returns a different state string and
     * therefore gives false.
     */
    private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
    /**
     * Used when the app lacks the system write-settings grant. It stores the pending action, then
     * offers to open the system screen, and onActivityResult picks the flow up again under request
     * code 50.
     */
    private void requestWriteSettings(int requestCode, int which) {
        // Store pending values.
        pendingPermissionRequest = requestCode;
        pendingPermissionType = which;
        
        showPermissionRationale(getString(R.string.write_settings_permission_request),
		    new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Here which is the pressed dialog button and hides the method's item position
					// parameter, which was already stored in pendingPermissionType.
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// Let the user grant the write settings permission.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI makes the settings screen open on this app's own
							// entry.
							Uri uri = Uri.parse("package:com.ixlevan.lisbonradios");
							intent.setData(uri);
							// 50 is the code onActivityResult checks before calling setAsSound
							// again.
							startActivityForResult(intent, 50);
							break;
						}
						// A refusal drops the stored action, so nothing fires later.
						case DialogInterface.BUTTON_NEGATIVE: {
							// Failed. Only thing is to clear the pending values.
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
						}
						default: {
							// Failed. Only thing is to clear the pending values.
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Failed. Only thing is to clear the pending values.
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				} 
			}
		);
	}

    /**
     * A modal OK or Cancel dialog. Both buttons report to the same listener, which tells them
     * apart by the button value; dismissal goes to cancelListener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    /**
     * Maps a RingtoneManager type to its localized name for error messages. Any type other than
     * the three handled ones throws IllegalArgumentException, so callers pass only the constants
     * used in setAsSound.
     */
    private String ringtoneTypeName(int type) {
        int resId = -1;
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
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

 	/**
 	 * Checks, in order, external storage, the playlist, the index, live stream and telephony. Any
 	 * failure is collected in msg and shown as one long toast. On success the work goes to
 	 * SetRingtoneService, whose outcome arrives as a broadcast to SetRingtoneReceiver.
 	 */
 	private void setRingtoneOfType(int which, int ringtoneType) {
  		String msg = null;

  		// Setting a sound requires external storage.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // The position came from a context menu built earlier, so it is checked against
                // the current playlist, which may have been replaced since.
                if (playlist.isValidIndex(which)) {
                    item = playlist.getItem(which);
                }
                if (item != null) {
                    // Live streams are refused for every sound type. A device without telephony is
                    // refused only for the ringtone type; notification and alarm sounds still go
                    // ahead there.
                    if (item.type.isLiveStream()) {
                        // Unable to set live stream.
						msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
					} else {
						// Run the operation in the background because it takes some time.
						if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							msg = getString(R.string.unable_to_set_ringtone_on_wifi);
						} else {
							// The service receives the item as a Parcelable extra, the playlist
							// folder and the RingtoneManager type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					// Should not normally happen.
					msg = getString(R.string.error_could_not_get_selected_item);
				}
			} else {
				// Should not normally happen.
				msg = getString(R.string.error_no_playlist);
			}
		} else {
			// No external storage (SD card, shared space on internal storage).
			msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
		}
		
		// msg stays null only when the service was started, so no toast appears on success.
		if (msg != null) {
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}
 
    /**
     * Records the text in statusText even when no title view is found, so onSaveInstanceState
     * still has it. The view is looked up lazily because playTrack and onStop drop the cached
     * reference.
     */
    private void setTrackTitle(String title) {
        statusText = title; 
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the elapsed-time label on first use; it is also the view that the progress updater
     * and the blinker act on.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Exactly one of the play and pause buttons is shown. The flag is forced to false when the
     * player is working on another playlist, so this screen never shows a pause button for someone
     * else's playback.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingThisPlaylist());
        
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
    
    /**
     * A color of -1 asks for the toolbar theme's text colour; any other value is used as is. The
     * secondary colour is then derived from the result, and the primary colour is applied to the
     * play, pause and stop icons and to both labels.
     */
    private void applyThemeColor(int color) {
        int attr = 0;
        if (color == -1) {
            attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // If the theme attribute does not resolve, themeColor keeps its earlier value, either
            // the default or the last colour applied.
            if (attr != 0) {
                // Use the default color for that one.
                themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, attr));
            }
        } else {
            themeColor = color;
        }
        
        // Default to same.
        themeTextColor = themeColor;
        // The secondary colour starts equal to the primary and is replaced only when the toolbar
        // theme resolves.
        attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (attr != 0) {
            // Use the default color for that one.
            themeTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, attr), themeColor);
        }
       
        // Apply to the common color. 
        ImageView iv = (ImageView)findViewById(R.id.play);
        // SRC_IN tints the icon's opaque pixels with the colour and keeps its alpha.
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }

        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Displays a toast message to the user.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored. The shared Toast is created once and then re-texted,
        // so rapid toggles show only the newest message.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                // Permits only one message to be shown at a time.
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Found only in the Stopped branch of AudioServiceReceiver and dropped in onStop. While it is
     * null, the progress updater falls back to the time label.
     */
    private SeekBar seekBar;
    
    /**
     * Reads the player position once a second and shows it, with -1 meaning no position yet and
     * shown as 0:00. It reschedules itself only while the player reports playing, so a pause or
     * stop ends the loop until syncPlayerState starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Update progress seek bar and time elapsed display views.
            if (audioService != null) {
                if (seekBar != null) {
                    // Have playback controls.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Reposting on the seek bar keeps the one-second loop going; checking
                    // isPlaying first lets the loop end by itself.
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
                        // Without a seek bar, the time label carries the delayed callback instead.
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Connection for the binding made in onStart or playTrack. A connection brings the screen up
     * to date with a player that may already be running and uses up any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {            
        /**
         * Called when a connection to the service has been established.
         * @param className The component name of the service connection.
         * @param service The service IBinder.
         */
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. If it yields null, audioService stays
            // null and the checks below skip the remaining work.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioBound = true;
            
            // In case service was already started (and is actually playing) update the view as appropriate.
            syncPlayerState();
            
            // Use player's playback state for blink control.
            if (audioService != null && isPlayingThisPlaylist()) {
                // Paused playback of this playlist restarts the blinking time label.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Start the blinker.
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            
            // Make sure player is on the same playlist. If so, sync it with the activity.
            if (playlist != null && audioService != null) {
                // The player's playlist decides what happens next. If the player has none, or an
                // empty one, it is given ours. If it holds the same tracks, this activity adopts
                // the player's object so that the current index and item states shown match
                // playback. If it holds a different playlist, neither side changes.
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    // Player has not loaded a playlist yet and we have one ready to use.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                } else if (playlist.isSamePlaylist(loadedPlaylist)) {
                    // Swap in the player's playlist, since it may have more up-to-date info.
                    playlist = loadedPlaylist;
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                    
                    // The adapter is pointed at the adopted object so that rows reflect the
                    // player's state.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        // Update the displayed list to show the new one.
                        adapter.setPlaylist(loadedPlaylist);
                    }
                }
                
                // Auto-play track?
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Auto-play is allowed when the player is stopped, or paused on a different
                // playlist. For example, if it is paused on this same playlist nothing starts, and
                // the flags are still cleared so a later call cannot start playback.
                if (autoPlayTrack >= 0) {
                    // Start playback if not already playing.
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    
                    // Clear these.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // Start playback if not already playing.
                    if (canAutoPlay) playTrack(0);
                    
                    // Clear this.
                    autoPlayOnStart = false;
                }
            }
        }

        /**
         * Called when the connection to the service has been lost.
         * @param className The component name of the service whose
         * connection has been lost.
         */
        @Override public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioService keeps its last reference.
            audioBound = false;
        }
    };
       
    /**
     * Each tick toggles the time label between visible and invisible. Code that stops the blinker
     * also sets the label visible, because it may have stopped while the label was hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                // Show and hide the view to make the time blink on and off.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        } 
    });

    /**
     * Compares by isSamePlaylist rather than identity, so a reloaded copy of the same list still
     * counts. It is false while unbound or while no playlist exists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }
 
    /**
     * Plays the given item in the playlist.
     * @param position The index of the item to start playing.
     */
    private void playTrack(int position) {
        // The current index moves even without a service, so the list highlight follows the tap.
        // The item is read from the adapter, and when either the item or the service is missing,
        // nothing is sent to the player.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter ad = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (ad != null ? (AudioItem)ad.getItem(position) : null);
        
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPaused(false);
            
            // Start playing with the given item.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service receives the position as TRACK_INDEX in a started-service intent, and
            // that intent is also reused for binding.
            intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", position);
            startService(intent);
            
            // Dropping the cached title view makes the next syncPlayerState look it up again and
            // refresh the title from the player.
            trackTitleView = null;
            // If the player is not bound yet, binding here makes onServiceConnected run
            // syncPlayerState once the connection exists.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Uses state from the service.
                syncPlayerState();
            }
        }
    }
    
    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with what the player is doing. It returns a Boolean saying whether the list needs redrawing.
     * Everything is reached through the radio field, which has to be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask  {
        Radio173880 radio;
        
        @Override
        protected final Object doInBackground(Object[] arg) {
            // Read once at the start; the loop below reads radio.playlist again on each use.
            Playlist playlist = radio.playlist;
            boolean doRefresh = false;
            if (playlist != null && radio.audioCacheService != null) {
                boolean isPlayback = false;
                AudioItem current = null;
                // Storage readiness and download permission are sampled once per pass, not per
                // item.
                boolean cacheEnabled = NetworkUtils.isStorageReady();
                boolean networkAllowed = NetworkUtils.isDownloadAllowed();
                // current stays null without a player and is the empty item when the player is on
                // another playlist, so isSameAs then matches nothing.
                if (radio.audioService != null) {
                    isPlayback = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    current = (isPlayback ? radio.audioService.getCurrentItem() : AudioItem.empty());
                }
                
                // Each iteration looks at one item, keyed by its uri in the cache service.
                int count = radio.playlist.size();
                for (int i = 0; i < count; i++) {
                    // Check if the task has been cancelled. If so, return immediately.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String key = item.uri;
                        // True only for the item the player is on right now.
                        boolean isPlaying = (radio.audioService != null && item.isSameAs(current));
                        if (radio.audioCacheService.isTracked(key)) {
                            CacheItem ci = radio.audioCacheService.getCacheItem(key);
                            // An item marked cached whose file is missing, or whose storage is not
                            // ready, loses the flag and triggers a redraw.
                            if (ci.cached) {
                                boolean ok = false;
                                if (cacheEnabled) {
                                    if (radio.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(radio.audioCacheService.getItemPath(ci.fileName));
                                        if (file.exists()) {
                                            ok = true;
                                        }
                                    }
                                }
                                if (!ok) {
                                    radio.audioCacheService.setItemFlag(key, false);
                                    doRefresh = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // A download that finished but was never flagged gets the flag
                                // when its file exists and is reset to NONE otherwise. A redraw
                                // follows in both cases.
                                boolean ok = false;
                                if (cacheEnabled) {
                                    if (radio.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(radio.audioCacheService.getItemPath(ci.fileName));
                                        if (file.exists()) {
                                            ok = true;
                                        }
                                    }
                                }
                                if (ok) {
                                    radio.audioCacheService.setItemFlag(key, true);
                                } else {
                                    radio.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }
                                doRefresh = true;
                            }
    
                            // See if anything needs to be corrected, only when the player is connected.
                            if (radio.audioService != null) {
                                // These corrections run only while a player is connected, since
                                // they depend on its state.
                                CacheItem.CacheState state = ci.state;
                                // A queued item starts downloading once the network allows it,
                                // unless it is a live stream or cannot be downloaded.
                                if (networkAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // Queued item and network now permitted, start the download now.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // An item still marked PLAYING or STREAMING that is not the
                                    // current item of this playlist is downgraded to STOPPED.
                                    if (!isPlayback || !isPlaying) {
                                        // Not playing now, update the state to something less active.
                                        radio.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        // Going to need a UI refresh.
                                        doRefresh = true;
                                    }
                                }
                            }
                        }
                        // The player's current item is brought in line with the player, even when
                        // the cache does not track it: STREAMING or PLAYING while it plays, PAUSED
                        // while paused, and unchanged otherwise.
                        if (isPlayback && isPlaying) {
                            // Check and fix state.
                            boolean isActive = radio.audioService.isPlaying();
                            if (isActive) {
                                // Update the state to reflect playback.
                                CacheItem.CacheState newState =
                                    (radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                radio.audioCacheService.setItemState(key, newState);
                                doRefresh = true;
                            } else {
                                // Check if this track was paused and if so fix state to reflect that.
                                boolean isPaused = radio.audioService.isPaused();
                                if (isPaused) {
                                    radio.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    doRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            
            // Boxed because the untyped AsyncTask passes an Object to onPostExecute.
            return Boolean.valueOf(doRefresh);
        }
    
        @Override
        protected final void onCancelled() {
            // Not used.
        }
    
        @Override
        protected final void onPostExecute(Object arg) {
            // Runs on the UI thread. A true result redraws the whole list rather than single rows.
            boolean refresh = ((Boolean)arg).booleanValue();
            if (!isCancelled() && refresh) {
                // Sync up the UI with the corrected cache states.
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapt = radio.recyclerView.getAdapter();
                    if (adapt != null) {
                        adapt.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to handle.
        }
    }
    
    /**
     * Listens for the player's local broadcasts. Anything that arrives while the player is on
     * another playlist is dropped, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check for player events.
            String action = intent.getAction();
            
            // Only process if they are for the current tracklist in the audio service.
            final boolean sameTrackList = isPlayingThisPlaylist();
            
            if (!sameTrackList) {
                return;
            }
            
            AudioService.PlaybackState state;
            // STATE_CHANGED carries the state as an enum name; after any state the list is redrawn
            // so rows show the new status.
            if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
                int type = intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);
                 
                // The extra must hold an exact PlaybackState name; a missing or unknown name makes
                // valueOf throw.
                state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Paused shows the play button and starts the blinking time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        
                        // Blink while paused.
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    // Preparing a new track takes the title from the player, shows the pause
                    // button, stops the blinker with the label left visible, and resets progress
                    // to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        
                        // Stop the blinker.
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset these.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // syncPlayerState restarts the one-second progress loop that a pause ended.
                    case Playing: {
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        
                        // Stop the blinker.
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Stopped resets the seek bar and time and shows play. The title is blanked
                    // unless it already reads no_track, and the seek bar is looked up here first
                    // because it may not be cached yet.
                    case Stopped: {
                        // Player is reset and not in use.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }                        
                        
                        // Reset these.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        
                        updatePlayPauseButtons(false);
                        
                        // Stop the blinker.
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                
                // Update the status of the track if it is being shown in the list.
                RecyclerView.Adapter adapt = recyclerView.getAdapter();
                // Row states such as playing or paused depend on the player state, so every state
                // change redraws the adapter.
                if (adapt != null) {
                    adapt.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action)) {
                int ms;
                // The seek position defaults to 0 when the extra is missing. The time label is
                // updated with or without a seek bar.
                if (seekBar != null) {
                    ms = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(ms);
                    setTimeText(TimeFormatter.format(ms));
                } else {
                    ms = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(ms));
                }
            } else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npt = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the player is stopped, a title other than
                // no_track is blanked instead of replaced.
                if (npt == null || npt.length() == 0) {
                    npt = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        npt = "";
                    }
                }
                setTrackTitle(npt);
            } else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action)) {
                // A null message leaves the title alone; otherwise the error replaces it.
                String message = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    
    /**
     * Receives the two SetRingtoneService outcomes but leaves the screen unchanged for both.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set successfully; nothing to do.
            } else if ("com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here.
            }
        }
    }
    
    /**
     * Produces "radio_event" by lowercasing the fixed prefix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Asks the playlist manager service to expand the playlist in the background.
     */
    private void expandPlaylist() {
        // Starts a rebuild. The playlist settings, with no tracks yet, are stored on the manager
        // class, and the service is told which resource arrays hold the track files, titles,
        // descriptions and types. The service answers with PLAYLIST_EXPANDED or ERROR and is asked
        // to save the result afterwards, while the refresh item animates.
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173880.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio173880_PlaylistManager.class);
            
        // Use the builder to create the playlist.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    	// Same asset path as the in-place build in onCreate.
    	builder.path = "Radio173880/radio_playlist_10";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, the same id the in-place build uses.
        builder.id = getClass().getName();
        // The settings are placed on the manager class before the service intent is sent.
        Radio173880_PlaylistManager.setCurrentPlaylist(builder.build());
        
        // Specify the arrays which provide track information for this playlist.
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173880_track_files);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173880_track_titles);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173880_track_descriptions);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173880_track_types);
        // The same file name is used by loadPlaylist, savePlaylist and the load intent built for
        // download-and-play.
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
     	intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
        
        // If the menu does not exist yet, the animation is deferred until onCreateOptionsMenu.
        startRefreshAnimation();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Display a popup allowing options for the item that was tapped and
        // held.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Every entry uses the list position as its item id and the action as its group id;
            // onContextItemSelected decodes both.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);    
	    	    // Track info is offered only when the item exists.
	    	    menu.add(MENU_GROUP_ITEM_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);    
            }
            // The ringtone entry also needs telephony, matching the check in setRingtoneOfType.
            if (ringtoneAllowed && isPhoneCapable()) {
                // Only if ringtones are supported.
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the player's playlist, which may be the
     * same object. It saves the mode name under PLAYLIST_MODE and shows message when it is
     * non-empty, so menu callers that pass null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // Handle updating of Audio Service.
        Playlist loadedPlaylist = null;
        if (audioService != null) {
            loadedPlaylist = audioService.getPlaylist();
        }
        if (loadedPlaylist != null) {
            loadedPlaylist.shuffleMode = mode;
        }
        
        // Uses the named preferences file from getPrefs, not the per-activity one that
        // savePosition uses.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
	    	    showToast(message);
            }
        }        
    }
    
    /**
     * Sets the mode on the player through its own setter and on this activity's playlist field,
     * then saves the name under REPEAT_MODE. A null or empty message shows no toast.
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
                // commit writes synchronously, so the value is on disk before the method returns.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * On connection the cache service is switched to the shared file, and then the entries in this
     * screen's own cache file are merged into it. The switch happens first so the merge goes into
     * the shared store.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {            
            /**
            * Called when a connection to the cache service has been established.
            * @param className The component name of the service connection.
            * @param service The service IBinder.
            */
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                cacheServiceBound = true;
                
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.mergeAndDelete("Radio173880_cache.dat");
            }
        
            /**
            * Called when the connection to the cache service has been lost.
            * @param className The component name of the service whose
            * connection has been lost.
            */
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // The service reference itself is kept; only the bound flag and the handle are
                // cleared.
                cacheServiceBound = false;
                cacheConnectionHandle = null;
            }
        };
        
    /**
     * Asks the manager to read PLAYLIST_FILE if it is no older than maxAgeMillisecs. The reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
     * instead. Callers pass 0 or one day, 86400000 ms.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173880.PlaylistManager.action.LOAD",
            null, this, Radio173880_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; a valid tap goes straight to playTrack.
        if (position < 0) {
            // Invalid ordinal.
            return; 
        }
        
        // Start playing this track from this position.
        playTrack(position);
        
        // Track occurrence.
        String event = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }
    
    /**
     * Builds the share text for an item: the title, then the artist, composer and album that are
     * present in parentheses, then the uri when the item has one. The result goes into the
     * listening_to format. For example, title "T" with artist "A" and album "B" and no URL becomes
     * "T (A, B)". A missing title falls back to the uri, and a null item gives an empty name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String composer = item.composer;
                String album = item.album;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasComposer = (composer != null && composer.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                // The separators depend on which fields exist. For example, composer "C" alone
                // gives " (C)", and composer "C" with album "B" gives " (C, B)".
                if (hasArtist || hasComposer || hasAlbum) {
                    // Append the supplied artist information.
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasComposer) {
                            name += ", " + composer;
                        }
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                    } else if (hasComposer) {
                        name += composer;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                    } else if (hasAlbum) {
                        name += album;
                    }
                    name += ")";
                }
                if (item.hasUrl()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;             
                }
                nowPlaying = name;
            } else {
                // Fall back to the item's location.
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    nowPlaying = item.uri;
                }
            } 
        }
        // Formatting happens even when nowPlaying is empty, so the result is never a bare empty
        // string unless the format itself is empty.
        return getString(R.string.listening_to, nowPlaying);
    }
 
    /**
     * Finishes a track info lookup. The task and pending item are cleared right away, then the
     * work moves to the main thread: the progress dialog closes, the title and stream statistics
     * are built, and the info dialog opens, where onPrepareDialog reads the fields set here.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoAsyncTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            // Posting puts the dialog work on the main thread, whatever thread delivered the
            // result.
            handler.post(new Runnable() {                
                @Override public void run() {
                    // removeDialog rather than dismiss, so the progress dialog is built fresh,
                    // with its cancel listener, for the next lookup.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);  
                    String shoutcastText = "";
                    // The empty sentinel is compared by identity, so only a real result adds the
                    // song title and statistics.
                    if (info != null && info != TrackInfo2.empty()) {
                        String sep = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        // With a song title the heading becomes the item title, a blank line, then
                        // the song. For example, "Station" and "Song" become "Station", an empty
                        // line and "Song".
                        if (title.length() > 0) {
                            title = item.title + sep + sep + info.getSongTitle();
                        } else {
                            title = item.title;
                        }    
                        // Status 0 reads as offline and any other value as online. The listener,
                        // peak, maximum and bitrate lines follow, one per line.
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + sep +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                            getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoTitle = title;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Stream lookups carry no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set first, because onPrepareDialog fills the view only
                    // when it is true.
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                } 
            }); 
        }
    }
    
    /**
     * Vertical scroll of the info dialog's description. onSaveInstanceState captures it and
     * onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    
    /**
     * The track info fields below hold what the dialog shows. They are saved and restored with the
     * instance state, so the dialog can be rebuilt after a configuration change without a new
     * lookup.
     */
    String trackInfoTitle;
    
    String trackInfoAlbum;
    
    String trackInfoArtist;
    
    String trackInfoYear;
    
    String trackInfoShoutcast;
    
    String trackInfoDescription;
    
    // Item whose track info is being fetched, if any.
    AudioItem pendingInfoItem;
    
    /**
     * True while the info dialog is meant to be on screen. It is set by showTrackInfo and cleared
     * by the dialog's OK and cancel handlers, and onCreate uses it to choose a zero maximum age
     * when loading.
     */
    boolean showingTrackInfo;
    
    /**
     * Saves the first fully visible row, or 0 when none is fully visible, in the activity's
     * private preferences, together with the playlist's playback state name and current index.
     * Nothing is saved before the layout manager exists.
     */
    void savePosition() {
        if (layoutManager != null) {
            int ordinal = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (ordinal == RecyclerView.NO_POSITION) {
                // Choose the first track.
                ordinal = 0;
            }
            
            // Save the current list position to the preferences.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", ordinal);
                    if (playlist != null) {
                        // Save locally.
                        editor.putString("playerState", playlist.playbackState.name());
                        // The state and index are written only when a playlist exists, so earlier
                        // values stay otherwise.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }        
    }
  
    /**
     * Restores the saved list position from the preferences for this activity.
     */
    void restoreScrollPosition() {
        // A missing key scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int ordinal = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(ordinal);
            }
        }
    }
 
    /**
     * Binds the current playlist to the list, creating the adapter on first use, then restores the
     * scroll position. With both a playlist and a service it then makes the same one-shot
     * auto-play decision as onServiceConnected. Without a service the flags survive for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            // Not yet linked to UI.
            return;
        }
        RecyclerView.Adapter adapt = recyclerView.getAdapter();
        // The adapter receives the activity as context and as both listeners, plus the row layout
        // for this screen.
        if (adapt == null) {
            // Create and assign a new adapter.
            adapt = new PlaylistAdapter(this, this,
                this, playlist, R.layout.audio_list_row_radio173880);
            recyclerView.setAdapter(adapt);        
        } else {
            // Update existing adapter.
            PlaylistAdapter pad = (PlaylistAdapter)adapt;
            if (pad != null) {
                pad.setPlaylist(playlist);
            }
        }

        // Activate new scroll position.
        restoreScrollPosition();

        // Figure out which track we need to auto-play, if any.
        if (playlist != null && audioService != null) {
            // An explicit track wins over autoPlayOnStart. For example, with autoPlayTrack 2 and a
            // stopped player, track 2 starts; with the player playing anything, nothing starts.
            // Either way the request is cleared.
            if (autoPlayTrack >= 0) {
                // Check if already playing the requested playlist.
                Playlist loadedPlaylist = audioService.getPlaylist();
                boolean playingItem = playlist.isSamePlaylist(loadedPlaylist);
                boolean autoPlay = false;
                if (audioService.isStopped()) {
                    autoPlay = true;
                } else if (audioService.isPaused()) {
                    // If paused on a different playlist, it is OK to auto-play.
                    autoPlay = !playingItem;
                }
                
                if (autoPlay) {
                    playTrack(autoPlayTrack);
                }
                // Clear this.
                autoPlayTrack = -1;
            } else {
                // Without an auto-play request the method returns here and leaves the flags
                // untouched.
                if (!autoPlayOnStart) {
                    return;
                }
                // Check if already playing the requested playlist.
                Playlist loadedPlaylist = audioService.getPlaylist();
                boolean playingItem = playlist.isSamePlaylist(loadedPlaylist);
                boolean autoPlay = false;
                if (audioService.isStopped()) {
                    autoPlay = true;
                } else if (audioService.isPaused()) {
                    // If paused on a different playlist, it is OK to auto-play.
                    autoPlay = !playingItem;
                }
                if (autoPlay) {
                    playTrack(0);
                }
            }
            // Run this one time only.
            autoPlayOnStart = false;
        }
    }
    
    /**
     * Picks the shuffle mode from this activity's playlist first, then from the player, and
     * otherwise SEQUENTIAL. The playlist receivers call it before swapping in a loaded list, so
     * the user's current choice carries over.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            // Not yet initialized.
            if (playlist != null) {
                // Just use the current value.
                mode = playlist.shuffleMode; 
            } else if (audioService != null) {
                // Get the mode from the audio service.
                mode = audioService.getShuffleMode();
            } else {
                // Not yet set.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE choices.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Hands the given playlist to the player, keeping the player's current track if it plays the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the player. When the player holds a list with the same tracks, the
        // player's current track is carried over. When it holds a different list, the method
        // returns without handing anything over. If the player has no list, the new one is set
        // directly without copying state.
        if (audioService != null && newPlaylist != null) {
            Playlist loadedPlaylist = audioService.getPlaylist();
            if (loadedPlaylist != null) {
                Playlist.prepare();
                // Both callers assign playlist before calling, so this test compares the player's
                // list with the new one itself; an equal list skips the track carry-over.
                if (!loadedPlaylist.equals(playlist)) {
                    if (!loadedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Store the last track we played of the previous playlist.
                    int currentTrack = loadedPlaylist.getCurrentIndex();
                    // The old index is kept when it still points at the player's item. For
                    // example, if index 3 of the old list holds the playing item, 3 is reused.
                    // Otherwise the item is searched for in the new list, first as an item and
                    // then by uri.
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(loadedPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        // Find the player's item in the new playlist.
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentTrack = newPlaylist.indexOf(current);
                            // When the item is not found as an item, its uri is tried; -1 from
                            // both lookups leaves the new list's index unchanged.
                            if (currentTrack == -1) {
                                // Try to find by location.
                                currentTrack = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
        
                    // Set the current item.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Apply last known playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // The player always receives the new list from here, except when a different set of
            // tracks caused the early return.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's current
     * playlist, force repeat off and keep the shuffle mode. NOT_LOADED starts an expansion. An
     * expansion error only stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check for playlist events.
            String action = intent.getAction();  
            
            // The loaded list is saved back right away, and the play controls and blinker are
            // synced because the player may already be on this list.
            if ("com.ixlevan.lisbonradios.Radio173880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if player is already running.
                boolean isPlaying = false;
                if (audioService != null) {
                    // Checked against the previous playlist, before the swap below: a player with
                    // no list, or with the same tracks, should be given the new object.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        // Plays if already running OR if run later.
                        isPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatPref = Playlist.RepeatMode.OFF;

                // Read before playlist is replaced, so the mode of the list the user was working
                // with carries over.
                Playlist.ShuffleMode mode = getPlaylistMode(); 
                
                // The manager hands the result over through its static current playlist rather
                // than through the intent.
                Playlist loadedPlaylist = Radio173880_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Swap in the loaded playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatPref;
                    playlist.shuffleMode = mode;
                    
                    // Must come after the assignment above, because syncServicePlaylist compares
                    // the player's list with the playlist field.
                    syncServicePlaylist(playlist);
                    
                    refreshList();
                    savePlaylist();
                    // Repeats the hand-over for a player that accepts the new list, including one
                    // whose set differs and was skipped by syncServicePlaylist when the check
                    // above passed.
                    if (isPlaying) {
                        // New playlist but player continues to play.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerState();
                    
                    // Use player's playback state for blink control.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        // Paused playback of this list keeps the time label blinking after the
                        // swap.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            // Start the blinker.
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.lisbonradios.Radio173880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Build the playlist instead.
                expandPlaylist();
            } else if ("com.ixlevan.lisbonradios.Radio173880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if player is already running.
                boolean isPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        // Plays if already running OR if run later.
                        isPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatPref = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode mode = getPlaylistMode(); 
                
                // Same adoption as LOADED, but without saving, since the expand request already
                // asked the manager to save, and without the state sync.
                Playlist loadedPlaylist = Radio173880_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Swap in the loaded playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatPref;
                    playlist.shuffleMode = mode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshList();
                    // Hands the list to the player under the same condition as in the LOADED
                    // branch.
                    if (isPlaying) {
                        // New playlist but player continues to play.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                
                // Stop the animating status indicator if currently running.
                stopRefreshAnimation();
            } else if ("com.ixlevan.lisbonradios.Radio173880.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.lisbonradios.Radio173880.PlaylistManager.broadcast.ERROR".equals(action)){
                // The status travels as a PlaylistStatus name, and valueOf throws on an unknown
                // one. Only ERROR_EXPANDING has an effect here.
                String status = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pl = PlaylistStatus.valueOf(status);
                    switch (pl) {
                        case ERROR_EXPANDING: {
                            // Failed to expand the playlist, have to give up.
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

    /**
     * Asks the playlist manager service to save the playlist.
     */
    private void savePlaylist() {
        // Stores the current playlist on the manager class before sending SAVE; the manager writes
        // it to PLAYLIST_FILE.
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173880.PlaylistManager.action.SAVE",
            null, this, Radio173880_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio173880_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops animating the refresh list option menu item.
     */
    private void stopRefreshAnimation() {
        // Collapses the refresh item's action view and cancels any deferred start, so a menu
        // created later stays idle.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Starts animating the refresh list option menu item.
     */
    private void startRefreshAnimation() {
        // Until onCreateOptionsMenu has stored the refresh item there is nothing to animate. The
        // request is remembered in progressWhenReady and replayed when the menu is built.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // Have to wait for the menu to be prepared.
            progressWhenReady = true;
        }
    }
    
    /**
     * Brings the title, time and buttons in line with the player, but only when the player is on
     * this playlist. If not, the screen is left unchanged.
     */
    void syncPlayerState() {
        // Update the labels in the interface. 
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is refreshed only when the cached view was dropped, as playTrack and
                // onStop do, so a title set by a broadcast is not overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int ms = audioService.getPosition();
                // Init with formatted time.
                setTimeText(ms != -1 ? TimeFormatter.format(ms) : "0:00");
                
                // Starts the one-second progress loop; it keeps running only while playback
                // continues.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Nothing is playing.
                setTimeText("0:00");
            }
            
            // Called even when nothing is active, so the play button reappears after a stop.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    /**
     * True for any non-null string that differs from lastBadHtml. Null never counts as new.
     */
    private boolean isNewHtml(String html) {
        // Check if the "bad html" has been changed yet
        return (html != null && !html.equals(lastBadHtml));
    } 
    
    @Override
    public void onPause() {
        // Saving the scroll position here lets refreshList restore it after the activity returns.
        super.onPause();
        
        // Works with scroll restoration.
        savePosition();  
        
        resumedFromRetain = false;    
    }
    
    /**
     * Fills in the specified dialog before it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, fills the inflated view from the trackInfo fields; for the progress
        // dialog, starts the background lookup for pendingInfoItem. Preparation runs every time a
        // dialog is shown, so each display is refilled from the current fields.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Show dialog as appropriate.
                if (showingTrackInfo) {
                    // trackInfoView comes from onCreateDialog; without it nothing is filled.
                    if (trackInfoView != null) {
                        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty title shows the track_has_no_title text instead.
                            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
                            trackInfoTitle : getString(R.string.track_has_no_title));
                        } 

                        boolean hasField = false;
                        View fieldHeaderView = null, fieldView = null;
                        TextView valueView = null;

                        // Each of the five field blocks below follows the same rule: heading,
                        // divider line and value are shown only when the field text is non-empty
                        // and are otherwise removed from the layout with GONE.
                        hasField = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                        fieldHeaderView = trackInfoView.findViewById(R.id.artist_heading);     
                        fieldView = trackInfoView.findViewById(R.id.artist_line);     
                        valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (hasField) {
                            // Update the UI to show only the appropriate items.
                            if (fieldHeaderView != null) {
                                fieldHeaderView.setVisibility(View.VISIBLE);
                            }
                            if (fieldView != null) {
                                fieldView.setVisibility(View.VISIBLE);
                            }
                            if (valueView != null) {
                                valueView.setText(trackInfoArtist);
                                valueView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (fieldHeaderView != null) {
                                fieldHeaderView.setVisibility(View.GONE);
                            }
                            if (fieldView != null) {
                                fieldView.setVisibility(View.GONE);
                            }
                            if (valueView != null) {
                                valueView.setVisibility(View.GONE);
                            }
                        }

                        hasField = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                        fieldHeaderView = trackInfoView.findViewById(R.id.album_heading);     
                        fieldView = trackInfoView.findViewById(R.id.album_line);     
                        valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (hasField) {
                            // Update the UI to show only the appropriate items.
                            if (fieldHeaderView != null) {
                                fieldHeaderView.setVisibility(View.VISIBLE);
                            }
                            if (fieldView != null) {
                                fieldView.setVisibility(View.VISIBLE);
                            }
                            if (valueView != null) {
                                valueView.setText(trackInfoAlbum);
                                valueView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (fieldHeaderView != null) {
                                fieldHeaderView.setVisibility(View.GONE);
                            }
                            if (fieldView != null) {
                                fieldView.setVisibility(View.GONE);
                            }
                            if (valueView != null) {
                                valueView.setVisibility(View.GONE);
                            }
                        }

                        hasField = (trackInfoYear != null && trackInfoYear.length() > 0);
                        fieldHeaderView = trackInfoView.findViewById(R.id.year_heading);     
                        fieldView = trackInfoView.findViewById(R.id.year_line);     
                        valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (hasField) {
                            // Update the UI to show only the appropriate items.
                            if (fieldHeaderView != null) {
                                fieldHeaderView.setVisibility(View.VISIBLE);
                            }
                            if (fieldView != null) {
                                fieldView.setVisibility(View.VISIBLE);
                            }
                            if (valueView != null) {
                                valueView.setText(trackInfoYear);
                                valueView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (fieldHeaderView != null) {
                                fieldHeaderView.setVisibility(View.GONE);
                            }
                            if (fieldView != null) {
                                fieldView.setVisibility(View.GONE);
                            }
                            if (valueView != null) {
                                valueView.setVisibility(View.GONE);
                            }
                        }

                        hasField = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                        fieldHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);     
                        fieldView = trackInfoView.findViewById(R.id.shoutcast_line);     
                        valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (hasField) {
                            // Update the UI to show only the appropriate items.
                            if (fieldHeaderView != null) {
                                fieldHeaderView.setVisibility(View.VISIBLE);
                            }
                            if (fieldView != null) {
                                fieldView.setVisibility(View.VISIBLE);
                            }
                            if (valueView != null) {
                                valueView.setText(trackInfoShoutcast);
                                valueView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (fieldHeaderView != null) {
                                fieldHeaderView.setVisibility(View.GONE);
                            }
                            if (fieldView != null) {
                                fieldView.setVisibility(View.GONE);
                            }
                            if (valueView != null) {
                                valueView.setVisibility(View.GONE);
                            }
                        }

                        hasField = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                        fieldHeaderView = trackInfoView.findViewById(R.id.description_heading);     
                        fieldView = trackInfoView.findViewById(R.id.description_line);     
                        valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (hasField) {
                            // Update the UI to show only the appropriate items.
                            if (fieldHeaderView != null) {
                                fieldHeaderView.setVisibility(View.VISIBLE);
                            }
                            if (fieldView != null) {
                                fieldView.setVisibility(View.VISIBLE);
                            }
                            if (valueView != null) {
                                valueView.setText(trackInfoDescription);
                                valueView.setVisibility(View.VISIBLE);
                            
                                // Restore the scroll position.
                                final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is restored in a posted runnable so it runs after the
                                // new text has been laid out; an earlier scrollTo could be clamped
                                // against the old height.
                                if (scroll != null) {
                                    scroll.post(new Runnable() {        
                                        @Override public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }        
                            }
                        } else {
                            if (fieldHeaderView != null) {
                                fieldHeaderView.setVisibility(View.GONE);
                            }
                            if (fieldView != null) {
                                fieldView.setVisibility(View.GONE);
                            }
                            if (valueView != null) {
                                valueView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                
                break;
            }
            
            case GETTING_TRACK_INFO_DIALOG:   {
                // Check if the item that was pending still is pending.
                final AudioItem pend = pendingInfoItem;
                // The item was set by the context menu or restored from saved state. Without one,
                // a runnable reports that no info is available.
                if (pend != null) {
                    if (pend.type.isLiveStream()) {
                        // A live stream is queried only when its uri differs from lastBadHtml;
                        // otherwise the dialog opens at once with empty info.
                        if (isNewHtml(pend.uri)) {
                            pendingInfoItem = pend;
                            // Start the task to fetch the track info.
                            StreamInfoTask task = new StreamInfoTask(new Radio173880StreamInfoListener(this, pend));
                            infoAsyncTask = task;
                            task.execute(pend.uri);
                        } else {
                            // Show info straight away.
                            showTrackInfo(pend, TrackInfo2.empty());
                        }
                    } else {
                        // Non-stream items are read for tags, either from the app assets or from
                        // the item's location.
                        pendingInfoItem = pend;
                        InfoCallback listener = new Radio173880TagInfoCallback(this, pend);
                        
                        if (pend.isAsset()) {
                            // It is part of the application, so read its information from the assets.
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoAsyncTask = task;
                            try {
                                // The asset path is the playlist folder joined to the item uri.
                                // For example, folder "f" and uri "a.mp3" give "f/a.mp3", while an
                                // empty or missing folder leaves the uri as is.
                                String file = pend.uri;
                                String fn = playlist != null ? playlist.folder : null;
                                if (fn != null && !"".equals(fn)) {
                                    file = fn + "/" + file;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(file);
                                task.execute(afd);
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the lookup state is cleared and a
                                // failure runnable is posted to the handler instead of starting
                                // the task.
                                ex.printStackTrace();
                                
                                infoAsyncTask = null;
                                pendingInfoItem = null;
                                
                                if (handler != null) {
                                    handler.post(new Radio173880AssetInfoFailedRunnable(this, pend));
                                }
                            }
                        } else {
                            // File at an outside location of some kind.
                            FileInfoTask task = new FileInfoTask(listener);
                            infoAsyncTask = task;
                            task.execute(pend.uri);
                        }
                    }
                } else {
                    // Posted rather than run directly, so the reply comes after the progress
                    // dialog has finished showing.
                    if (handler != null) {
                        handler.post(new Radio173880NoTrackInfoRunnable(this));
                    }
                }
                break;
            }
            default: {
                // Nothing to do.
                break;
            }
        }
    }
    
    /**
     * The lookup task that is running, if any. Cancelling the progress dialog and onDestroy both
     * cancel it and clear this field.
     */
    TrackInfoTask infoAsyncTask = null;
    
    /**
     * Saved and restored under the "LastBad7Html" key; both places must keep that exact spelling.
     */
    volatile String lastBadHtml;
    
    @Override protected void onUserLeaveHint() {
    }
    
    @Override public void onBackPressed() {
        // Perform standard behavior.
        super.onBackPressed();
    }

    /**
     * Builds the options menu. The share item is shown as a toolbar action or removed, and the
     * refresh item is kept only when the playlist can be refreshed, picking up any animation
     * deferred by startRefreshAnimation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            // Show the share button in the toolbar.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Storing the item here is what lets startRefreshAnimation and stopRefreshAnimation act;
        // with no refresh action it stays null.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                // Start the animator once the item has been created.
                startRefreshAnimation();
            }
        } else {
            // Need not ever refresh so no need for an animated button.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns whatever the base class's three-argument overload returns for the inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    private MenuItem refreshMenuItem;
    
    private boolean needRefreshAction;
    
    private boolean progressWhenReady;

    /**
     * Shuffle choices change the mode but leave handled false, so the base class still receives
     * them. Repeat choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {       
        // Handle item selection
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;                                 
                }
                break;
            }
            // The scroll position is saved before rebuilding, so the new list reopens at the same
            // row.
            case R.id.refresh: {
                // Save the current list position and rebuild the playlist.
                savePosition();
                expandPlaylist();
                
                // Track this event.
                String event = getEventName(); 
                String title = getActivityTitleForAnalytics();
                handled = true;
                
                break;
            }
            // Shows the no_current_track message and nothing more.
            case R.id.goto_current_track: { 
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The share text is chosen in order of preference. First comes the player's
            // now-playing text, unless it is no_track, followed by the current item's URL when it
            // has one. Next comes the text for the playlist's current item. Last comes the station
            // name. For example, an active player showing "Song A" gives listening_to("Song A")
            // followed by the URL.
            case R.id.share: {
                String sharedText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, title);
                    }
                
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasUrl()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share the description of the current selection.
                    AudioItem current = playlist.getCurrentItem();
                    sharedText = buildNowPlayingText(current);
                }

                // Falls back to the station name from accentColor when neither the player nor the
                // playlist produced any text.
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }
                
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Stop is sent as a started-service intent; without a bound player the item still
            // counts as handled.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        // Unhandled items go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Called when the activity is first created.
     * @param savedInstanceState Saved Android instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the broadcast manager must exist before onStart registers receivers,
        // the views must be wired before any playlist reaches the list, and saved state is read
        // before choosing between loading and building in place.
        super.onCreate(savedInstanceState);
        
        // Create the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio173880_activity_title);

        // The stub is replaced by the radio control layout. With NO_ID as the inflated id, the new
        // view keeps its own id, and the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop all route to onClick, which tells them apart by view id.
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

        // Fixed size lets the RecyclerView skip relayout when only item contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        // Set when the track info dialog is shown or being prepared.
        boolean trackInfoActive = false;
        // Restoring the lookup state lets the info or progress dialog be rebuilt after a
        // configuration change. trackInfoActive records that one of them was on screen.
        if (savedInstanceState != null) {
            // Restore the info dialog.
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Was getting track info.
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the last status text if it was saved.
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title again before the player connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            // The refresh flags are restored so that the menu and the animation come back in the
            // same state.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        boolean started = false;
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start; after recreation it is
            // ignored and set to -1.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            started = intent.getBooleanExtra("fromNotification", false);
        }
        
        // For example, a launch from a notification, or any recreation, starts nothing
        // automatically.
        autoPlayOnStart = (savedInstanceState == null && !started);

        // Show the initial tracks if available.
        if (!Radio173880_PlaylistManager.isLoadingOrExpanding(this)) {    
            // When the manager is idle, an expandable list is loaded from its saved file, and the
            // refresh action is enabled for it. Otherwise the list is built in place from the
            // resource arrays and shown at once.
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio173880_track_types, R.array.Radio173880_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load a playlist up to one day old, unless track info is being shown.
                long duration = 0;
                // A zero maximum age is passed while an info dialog is being restored; otherwise a
                // saved list up to one day old is accepted.
                if (!showingTrackInfo && !trackInfoActive) {
                    duration = 86400000L;
                }
                loadPlaylist(duration);
            } else {            
                // Same path, mode, repeat setting and id as expandPlaylist, so both routes produce
                // lists that isSamePlaylist can match.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio173880/radio_playlist_10";
                // Load the list from the local package resources.
                Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Radio173880_track_files,
                    R.array.Radio173880_track_titles, R.array.Radio173880_track_descriptions,
                    R.array.Radio173880_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                // Finalize the playlist.
                playlist = loaded.build();
                
                // Create the adapter with the playlist we want, and apply it to the list.
                refreshList();
            }
        } else {
            // When the manager is already busy, its broadcast will bring the list. Expandability
            // is recomputed only on a fresh start, since saved state already holds it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio173880_track_types,
                    R.array.Radio173880_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Animation resumes for an expansion still running from before recreation.
            if (Radio173880_PlaylistManager.isExpanding(this)) {
                // Animate the refresh item while the expansion runs.
                startRefreshAnimation();
            }
        }
        
        // The hardware volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Banner ads load into the content layout; onDelayedAdLoad repeats the call.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // For screen location.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Read once per creation; a rotation recreates the activity and reads it again.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 means the toolbar theme's default colour; onToolbarSwatchReady may apply a palette
        // colour later.
        applyThemeColor(-1);
    }
    
    /**
     * Creates the two managed dialogs. Their content is filled each time they are shown by
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The inflated view is kept for onPrepareDialog and for saving the scroll
                // position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null); 
                // Build the dialog that shows the information of the selected track.
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface paramDialogInterface,
                        int paramInt) {
                            // Closing with OK or cancel clears the flag, so the dialog is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface paramDialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                // An indeterminate spinner shown while a lookup runs.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface paramDialogInterface) {
                        // Cancel any outstanding track info lookup tasks.
                        if (infoAsyncTask != null) {
                            // Cancelling interrupts the task and clears the pending item, so a
                            // late result still runs showTrackInfo but onSaveInstanceState no
                            // longer stores the item.
                            infoAsyncTask.cancel(true);
                            infoAsyncTask = null;
                            // Do not show the info.
                            pendingInfoItem = null;
                            
                            // Removing the dialog makes the next lookup create it again, together
                            // with this listener.
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }  
                });
                break;
            }
            default: {
                // Other ids are left to the base class.
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    private TextView currentTimeView;
    
    private TextView trackTitleView;
    
    private ImageButton playButton;
    
    private ImageButton pauseButton;
    
    private ImageButton stopButton;
    
    private View trackInfoView;
    
    /** Called when the activity is finally finished. */
    @Override
    public void onDestroy() {
        // Stop background task if still running.
        if (infoAsyncTask != null) {
            // The info task is cancelled so it does not finish after the activity is gone.
            infoAsyncTask.cancel(true);
            infoAsyncTask = null;
        }
        
        // Clear temporary properties if set.
        pendingInfoItem = null;
        // The player reference is dropped; the unbind itself happens in onStop.
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    private static final int TRACK_INFO_DIALOG = 2;
    
    /**
     * Playlist file shared by the load, save and expand requests to the manager.
     */
    private static final String PLAYLIST_FILE = "Radio173880_playlist.json";

    /**
     * Context menu group ids. The item id of each entry is the list position, and groups 1 to 3
     * double as permission request codes in setAsSound.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_ITEM_INFO = 6;
    /**
     * Groups 11 to 19 drive the cache and playback actions handled in onContextItemSelected.
     */
    private static final int MENU_GROUP_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_ITEM_DOWNLOAD = 12;
    private static final int MENU_GROUP_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_ITEM_PLAY = 14;
    private static final int MENU_GROUP_ITEM_THIS_PLAY = 15;
    private static final int MENU_GROUP_ITEM_THIS_PAUSE = 16;
    private static final int MENU_GROUP_ITEM_THIS_STOP = 17;
    private static final int MENU_GROUP_ITEM_THIS_CLEAR = 18;
    private static final int MENU_GROUP_ITEM_DELETE = 19;
    
    /**
     * Also read by CacheSyncTask through its radio field.
     */
    protected RecyclerView recyclerView;

    /**
     * Saves the info dialog state, the refresh flags, expandability and the title under the keys
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a lookup is pending; onCreate treats its presence as an active lookup.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is shown; otherwise the last stored
        // value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettings.
        if (requestCode == 50) {
            // Returned from the write settings screen; check what is now permitted.
            if (canWriteSettings()) {
                // Once writing is granted, setAsSound runs again with the stored action and then
                // goes through the storage permission check.
                if (pendingPermissionRequest != -1) {
                    if (pendingPermissionType != -1) {
                        // Now granted, act on it.
                        setAsSound(pendingPermissionRequest, pendingPermissionType);
                    }
                }
            } else {
                // Failed. Only thing is to clear the pending values.
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        // The base class receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Created in onCreate and used by savePosition and restoreScrollPosition.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * c is the palette colour for the controls bar, where -1 means none, and fc is the foreground
     * colour passed on to applyThemeColor, where -1 means the theme default.
     */
    @Override protected void onToolbarSwatchReady(int c, int fc) {
        if (c != -1) {
            this.toolbarColor = c;
            LinearLayout linear = (LinearLayout)findViewById(R.id.music_controls);
            if (linear != null) {
                linear.setBackgroundColor(toolbarColor);
            }
        }
        this.applyThemeColor(fc);
    }
    
    @Override
    public void onStart() {
        // Binds the player and registers the three local receivers, each only if not already
        // active, then syncs the controls. onStop undoes each step.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed. The START action and the
        // player type extra go to the service through the binding intent.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            // Start and bind to the audio service.
            Intent intent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Player broadcasts come in only while the activity is started.
        if (audioServiceReceiver == null) {
            // Listen for audio service events.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
            // The default category is added to every filter in this method.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Register a broadcast receiver for this intent filter.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Listen for ringtone service events.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Register a broadcast receiver for this intent filter.
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        // Register the playlist manager receiver to know when the
        // playlist is ready for the audio service to use.
        if (playlistManagerReceiver == null) {
            // The playlist manager replies arrive here, including the ones that hand a playlist to
            // the player.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixlevan.lisbonradios.Radio173880.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173880.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Register a broadcast receiver for this intent filter.
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
                
        // If the binding is not up yet, this does nothing, and onServiceConnected repeats it once
        // connected.
        syncPlayerState();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining the instance; the next onPause clears it
     * again.
     */
    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        resumedFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        // Saves an expandable list when the manager is idle, cancels the cache check, unbinds,
        // unregisters the receivers and drops cached views, so nothing updates a stopped screen.
        super.onStop();

        // Skipped while the manager is saving or expanding, so the activity does not start a
        // second write.
        if (playlistExpandable && !Radio173880_PlaylistManager.isSavingOrExpanding(this)) {
            // Cache the updated version.
            savePlaylist();
        }

        // Cancel any outstanding cache sync task.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        
        // Unbind from the service, if connected.
        if (audioBound) {
            // Both flags are reset, so the next onStart binds again.
            unbindService(audioServiceConnection);
            audioBound = false;
            bindRequested = false;
        }
        
        // Unregister the broadcast receivers if active.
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

        // Dropping these forces fresh lookups and a title refresh after the restart.
        trackTitleView = null;
        seekBar = null;
        
        // The refresh item is collapsed, and it is animated again only if a new expansion starts.
        stopRefreshAnimation();
    }
    
    @Override
    protected void onRestart() {
        // For an expandable list, the manager's status decides what happens: EXPANDED starts a new
        // expansion, and SAVED reloads a file up to one day old.
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Radio173880_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload the playlist if older than one day.
                loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Handles the control bar. Play gives the player this playlist and starts its current index,
     * or 0 without a playlist. Pause and stop only send actions. Previous and next go through the
     * player when it is on this list and otherwise just move the playlist cursor.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The list is handed over before the play action, so the index in the intent
                    // refers to this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Start playing with the currently selected item.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                    
                    startService(intent);
                    String event = getEventName(); 
                    String activityName = getActivityTitleForAnalytics();
                 }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next use the player only while it is on this playlist; otherwise
                // only the highlighted row changes.
                if (isPlayingThisPlaylist()) {
                    // The audio service handles it.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Not playing this playlist. Just update the playlist itself.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapt = recyclerView.getAdapter();
                        if (adapt != null) {
                            adapt.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // The audio service handles it.
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Not playing this playlist. Just update the playlist itself.
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapt = recyclerView.getAdapter();
                        if (adapt != null) {
                            adapt.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle between sequential and shuffle mode.
                Playlist.ShuffleMode mode;
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, and each change is
                // confirmed with a toast.
                Playlist.ShuffleMode ps = getPlaylistMode();
                if (ps == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Switch to shuffle mode.
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    
				    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Switch to sequential mode.
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                        
				    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {	                    
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
                // playlist or mode as OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        // Switch to repeat the current track.
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
					    break;
                    }
                    case ONE_TRACK: {
                        // Switch to repeat all tracks.
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
					    break;
                    }
                    case ALL_TRACKS: {
                        // Switch to repeat off.
                        mode = Playlist.RepeatMode.OFF;
                        
					    setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
		        }                
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 did not come from this list's menu. For the list's entries the id is
        // the position and the group selects the action.
        if (item.getItemId() == -1)
        {
            // Not an item of this list, let the superclass handle it.
            return super.onContextItemSelected(item);
        }
        else
        {
            // Get the position in the list clicked upon. 
            int position = item.getItemId();
            
            int group = item.getGroupId();
    		switch (group) {
    		    case MENU_GROUP_SET_RINGTONE:
    			case MENU_GROUP_SET_NOTIFICATION_SOUND:
    			case MENU_GROUP_SET_ALARM_SOUND: {
    				// The permission flags are checked again here, and a refused group breaks out
    				// of the switch, which still returns true.
    				if (group == MENU_GROUP_SET_RINGTONE)
    				{
    					if (!ringtoneAllowed)
    					{
    						break;
    					}
    				} else if (group == MENU_GROUP_SET_NOTIFICATION_SOUND) {
    					if (!notificationAllowed)
    					{
    						break;
    					}
    				} else if (group == MENU_GROUP_SET_ALARM_SOUND) {
    					if (!alarmAllowed)
    					{
    						break;
    					}
    				}
    		        
     		    // The write-settings grant is checked first; setAsSound then checks the storage
     		    // permission.
     		    if (canWriteSettings()) {
     		        setAsSound(group, position);
     		    } else {
    			    // Request this permission.
    			    requestWriteSettings(group, position);
     		    }
				
    				break;
    			}
    			// Shares the long-pressed item's text rather than the one playing, with the
    			// station name as a fallback.
    			case MENU_GROUP_SHARE: {
    				if (!shareAllowed)
    				{
    					break;
    				}
                                                
                    Intent intent = null;
                    
                    if (playlist != null) {
                        // Share the item in the playlist.
                        AudioItem item0 = playlist.getItem(position);
                        if (item0 != null) {
                            String sharedText = buildNowPlayingText(item0);
                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to, StationNames.getName(this, accentColor)); 
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            // Unable to get the audio item.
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
                        
                    break;
                }
                // Storing the item and showing the progress dialog makes onPrepareDialog start the
                // lookup.
                case MENU_GROUP_ITEM_INFO: {
                    AudioItem item2 = null;
                    if (playlist != null) {
                        item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // Acquire item information.
                            pendingInfoItem = item2; 
                            showDialog(GETTING_TRACK_INFO_DIALOG);   
                        }
                    }              
                    break;
                }
    			// Download-and-play is offered only for downloadable, non-live items. A
    			// PendingIntent that plays the item at this position through AudioService goes to
    			// the cache service, which fires it when the download completes.
    			case MENU_GROUP_ITEM_DOWNLOAD_AND_PLAY: {
    			    if (playlist != null) {
    			        AudioItem item1 = playlist.getItem(position);
    			        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
    			            int requestCode = RequestCodes.next();
    			            String title = item1.title;
    			            // Intent that plays the item once it has been downloaded.
    			            Intent play = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY", null, this, AudioService.class);
    			            // The play intent names the position, player type, playlist id and
    			            // manager prefix, so playback can resume with the right list.
    			            play.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", position);
    			            play.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
    			            if (playlist != null) {
    			                play.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", playlist.id);
    			            }
    			            play.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX",
    			                Radio173880_PlaylistManager.getActionPrefix());
    			            if (title != null && !title.isEmpty()) {
    			                play.putExtra("com.ixlevan.lisbonradios.extra.TITLE", title);
    			            }
    			            // A second PendingIntent lets the playlist be loaded from
    			            // PLAYLIST_FILE; each PendingIntent takes its own code from
    			            // RequestCodes.next.
    			            Intent loadIntent = Radio173880_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    			            play.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT",
    			                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
    			            PendingIntent autoplay = PendingIntent.getService(this, requestCode, play, 0);
    			            if (autoplay != null) {
    			                // A bound cache service takes the request directly. Otherwise the
    			                // same request goes as a DOWNLOAD intent with the auto-play intent
    			                // attached.
    			                if (audioCacheService != null) {
    			                    audioCacheService.download(item1.uri, false, true, autoplay);
    			                } else {
    			                    Intent download = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    			                    download.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", item1.uri);
    			                    download.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
    			                    download.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", autoplay);
    			                    startService(download);
    			                }
    			                // Track the event.
    			                String event = getEventName();
    			                String activityName = getActivityTitleForAnalytics();
    			            } else {
    			                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
    			                    Toast.LENGTH_LONG).show();
    			            }
    			        }
    			    }
    				break;
    			}
    			case MENU_GROUP_ITEM_DOWNLOAD: {
    			    if (playlist != null) {
    			        AudioItem item3 = playlist.getItem(position);
    			        if (item3 != null) {
    			            // Items that cannot be downloaded, and live streams, are silently
    			            // ignored.
    			            if (!item3.isDownloadable() || item3.type.isLiveStream()) {
    			                // Not cacheable or a live stream.
    			            } else {
    			                if (audioCacheService != null) {
   	                            audioCacheService.requestDownload(item3.uri);
    			                } else {
    			                    // Ask the cache service to download it.
        	 		                Intent download = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
  			                        download.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", item3.uri);
                                    download.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
      			                    startService(download);
                                }
    			            }    
    			        }
    			    }
    				break;
    			}
    			// Cancelling needs a bound cache service; without one nothing happens.
    			case MENU_GROUP_ITEM_CANCEL_DOWNLOAD: {
    			    if (playlist != null && audioCacheService != null) {
    			        AudioItem item4 = playlist.getItem(position);
    			        if (item4 != null) {
    			        	audioCacheService.cancelDownload(item4.uri);
    			        }
    			    }
    				break;
    			}
       			// A bound cache service deletes directly; otherwise a DELETE intent is sent.
       			case MENU_GROUP_ITEM_DELETE: {
    			    if (playlist != null) {
    			        AudioItem item5 = playlist.getItem(position);
    			        if (item5 != null) {
    			            if (audioCacheService != null) {
    	           	        	audioCacheService.deleteCached(item5.uri);
    			        	} else {
    	       			        // Ask the cache service to delete it.
       		                	Intent download = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    		                	download.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", item5.uri);
      		                	startService(download);
                            }
    			        }
    			    }
    				break;
    			}
    			// Both play groups start the tapped row through playTrack.
    			case MENU_GROUP_ITEM_PLAY:
    			case MENU_GROUP_ITEM_THIS_PLAY: {
    			    playTrack(position);
    				
                    // Track the event.
                    String event = getEventName(); 
                    String activityName = getActivityTitleForAnalytics();
    			    
    				break;
    			}
    			// Pause and stop act only when the player is on this playlist and on the tapped
    			// row.
    			case MENU_GROUP_ITEM_THIS_PAUSE: {
    			    if (audioService != null && playlist != null
    			            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
    			        // Request a pause from the audio service.
    			        audioService.playerType = 3;
    			        audioService.setPaused(false);
    			        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    			        startService(intent);
    			    }
    				break;
    			}
    			case MENU_GROUP_ITEM_THIS_STOP: {
    			    if (audioService != null && playlist != null
    			            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
    			        // Request a stop from the audio service.
    			        audioService.playerType = 3;
    			        audioService.setPaused(false);
    			        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    			        startService(intent);
    			    }
    				break;
    			}
    			// Clearing resets the item's saved progress to 0. If the player is on this very
    			// item, the player is reset first.
    			case MENU_GROUP_ITEM_THIS_CLEAR: {
    			    boolean refresh = false;
    			    if (audioService != null && playlist != null) {
    			        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
    			            // The player is on this item, reset it first.
    			            audioService.playerType = 3;
    			            audioService.setPaused(false);
    			            audioService.reset();
    			            if (audioCacheService != null) {
    			                audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
    			            }
    			            refresh = true;
    			        } else if (audioCacheService != null) {
    			            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
    			            refresh = true;
    			        }
    				    // The list is redrawn only when something changed.
    				    if (refresh) {
    				        // Re-generate the list.
                            RecyclerView.Adapter adapt = recyclerView.getAdapter();
                            if (adapt != null) {
                                adapt.notifyDataSetChanged();
                            }
    				    }
    				}
    				break;
    			}
		        // Groups this activity does not handle go to the base class.
		        default: {
    				// Let the superclass have a crack at it...
        			return super.onContextItemSelected(item);
    			}
    		}
        }
        // The event was consumed.
        return true;
    }
    
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Results for codes 1 to 3 come from setAsSound. An empty result array means the request was
     * cancelled. The stored position is used for the item, and both pending values are cleared
     * afterwards whatever the outcome.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handle the result of a permission request.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        
        // Clear pending values.
        pendingPermissionRequest = -1;
        // Cleared after every result, including codes passed on to the base class.
        pendingPermissionType = -1;
    }

    /**
     * Analytics name for this screen, taken from the activity title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173880_activity_title);
    }

    /**
     * Fixed activity type reported to analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Supplies the audio_main layout for the base class to set.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
