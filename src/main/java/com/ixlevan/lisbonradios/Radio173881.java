/*
 * Runs a single radio station screen that lists the station's playlist in a RecyclerView, drives
 * playback through a bound AudioService and keeps the on-screen controls in step with it. On
 * creation the playlist is either built directly from resource arrays or requested from
 * Radio173881_PlaylistManager, which answers through local broadcasts; each delivered list is
 * merged with the service's current position and then handed to the service. Playback state
 * reaches the screen both by reading the bound service and through AudioServiceReceiver
 * broadcasts. A pending autoplay request is consumed by whichever of the service connection or the
 * playlist refresh first has both a playlist and a service. Receivers and the service binding are
 * set up in onStart and torn down in onStop, while row context menus start track info lookups,
 * ringtone assignment with permission prompts, sharing and cache downloads.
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
import android.content.res.Resources;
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
 * Implements the row click and row context menu callbacks of PlaylistAdapter itself, so the
 * adapter created in refreshPlaylistAdapter reports taps and menu requests straight back to
 * onItemClick and onCreateItemContextMenu in this class.
 */
public class Radio173881 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    //region Constants, static variables
    private static final String BUNDLE_SHOWING_TRACK_INFO   = "ShowingTrackInfo";
    /**
     * Bundle keys pair one to one with the values written in onSaveInstanceState and read back in
     * onCreate; changing a key on only one side silently loses that value whenever the activity is
     * recreated.
     */
    private static final String BUNDLE_LAST_BAD_HTML        = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO   = "GettingTrackInfo";
    private static final String BUNDLE_START_WHEN_READY     = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION  = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE  = "PlaylistIsExpandable";
    private static final String BUNDLE_TRACK_INFO_TITLE     = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM     = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST    = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR      = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESC      = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y  = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT          = "StatusText";

    /**
     * Preferences file written by setPlaylistMode and setRepeatMode. The list position and track
     * state go to the activity's own getPreferences file instead, so the two groups of keys live
     * in separate files.
     */
    private static final String PREFS_NAME          = "com.ixlevan.lisbonradios.AudioActivity";
    private static final String PREF_PLAYLIST_MODE  = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE    = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX     = "listIndex";
    private static final String PREF_PLAYER_STATE   = "playerState";
    private static final String PREF_CURRENT_TRACK  = "currentTrack";

    /**
     * File name passed to the playlist manager for every load, save and expand request, so all
     * three operations work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio173881_playlist.json";

    /**
     * Extra carrying a row index into this.playlist for play intents sent to the audio service.
     */
    private static final String EXTRA_TRACK_INDEX       = "com.ixlevan.lisbonradios.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE       = "com.ixlevan.lisbonradios.extra.PLAYER_TYPE";
    /**
     * Read only on a fresh start in onCreate; a recreated instance ignores it so that rotating the
     * screen does not start the requested track again.
     */
    private static final String EXTRA_AUTOPLAY_TRACK    = "AutoPlayTrack";
    /**
     * When true the launch came from a notification, and onCreate then leaves autoPlayPending
     * false so row 0 is not started automatically.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone request that was waiting on that grant.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;

    /**
     * Managed dialog ids: GETTING_TRACK_INFO shows an indeterminate progress dialog while a
     * background task reads metadata, and TRACK_INFO then shows the collected result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;
    static private AndromoActivity.AndromoHelper activityHelper = new AndromoActivity.AndromoHelper();
    /**
     * Fixed answers to configuration hooks of the AndromoActivity superclass: no custom window
     * color handling, a toolbar, and not a detail screen.
     */
    protected boolean getHandleCustomWindowColor() { return false; }
    protected boolean isToolbarEnabled() { return true; }
    protected boolean isDetailActivity() { return false; }
    /**
     * Delegates the parent-reachability answer to the shared static helper, passing the "material"
     * style name.
     */
    protected boolean isParentReachable() { return activityHelper.isParentReachable(this, "material"); }

    protected String getActivityTypeForAnalytics() { return "Radio"; }
    /**
     * The analytics title is the same string resource used for the toolbar title in onCreate.
     */
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio173881_activity_title); }

    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        // Returns the class names listed in the activity_000_classes string array resource.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    protected void setContentView()
    {
        // onCreate later looks up recycler, music_controls and contentAdLayout in this layout;
        // recycler is used without a null check, so the layout has to provide it.
        setContentView(R.layout.audio_main);
    }

    private static String getEventName()
    {
        // Lowercases a fixed string and appends a suffix, so the result is always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    //endregion

    //region UI controls
    private Playlist playlist;
    /**
     * View references here are found lazily by the helpers that use them; onStop drops
     * trackTitleView and seekBar so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * In-process broadcast manager used to register the three receivers in onStart and to
     * unregister them in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Root view of the track info dialog, created in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState; it stays null until that dialog is first built.
     */
    private View trackInfoView;
    //endregion

    //region runtime settings: variables
    int stationId = -1;
    /**
     * Overwritten in onStart from PodcastPreferences before any binding happens.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * The ringtone, notification and alarm context menu entries appear only when their flag is
     * set; with these defaults only sharing and track info are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    //endregion

    //region UI state variables
    private Toast toast = null;
    private int toolbarColor;
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarIconColor = toolbarTextColor;
    /**
     * serviceBound is set by the connection callback, serviceBinding as soon as bindService is
     * called; onStart checks both so a bind already in flight is not requested a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean blinkState = false;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the bundle and compared with the no_track string by the receiver.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheApi pendingLoader;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it run on the UI thread and may update views.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * -1 means no autoplay request; otherwise the row index from the launch intent, reset to -1
     * once either autoplay path has consumed it.
     */
    private int autoPlayTrack = -1;
    //endregion

    //region UI state variables used for info dialog
    boolean showingTrackInfo;
    /**
     * Item whose metadata is being fetched; set before the progress dialog is shown and cleared
     * when a result or failure arrives, when the dialog is cancelled, or in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Background task currently fetching metadata, kept so the progress dialog's cancel listener
     * and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's uri by isNewTrackHtml; a match skips a new stream lookup.
     * volatile makes a write from any thread visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for row 0 to start once both a playlist and the service are available;
     * onCreate sets it only on a fresh start that did not come from a notification.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Texts shown in the track info dialog; onPrepareDialog hides the heading, line and value of
     * any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scrollview, saved in onSaveInstanceState and applied again
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    //endregion

    //region UI state variables for file access
    private int permissionRequestCode = -1;
    /**
     * The ringtone type code (1 ringtone, 2 notification, 3 alarm) and the row waiting on a
     * permission answer; both return to -1 once the request completes or is declined.
     */
    private int permissionRequestTrack = -1;
    //endregion

    //region runtime use variables
    private CacheSyncTask cacheTask;
    //endregion

    //region Options menu-related members
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady remembers a progress request made before the options menu exists;
     * needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    //endregion

    //region Formatting: playlist mode, toolbar color
    private String buildNowPlayingText(AudioItem item)
    {
        // Builds share text for an item: its title, any artist, album and year in parentheses,
        // then the uri when hasUrl is true. For title "News", artist "Ana", year "2001" and no
        // album the title part becomes "News (Ana, 2001)"; an item without a title uses its uri
        // alone, and a null item passes an empty string on.
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Pieces are joined with ", " only between values that are present, so an
                // album-only item reads "Title (Album)" and a year-only item "Title (2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title = title + " (";
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasAlbum)
                            title = title + ", " + album;
                        if (hasYear)
                            title = title + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title = title + album;
                        if (hasYear)
                            title = title + ", " + year;
                    }
                    else if (hasYear)
                        title = title + year;
                    title = title + ")";
                }
                // The uri follows the title after one space; the title is never empty at this
                // point because this branch requires a non-empty title.
                if (item.hasUrl())
                {
                    if (title.length() > 0)
                        title = title + " ";

                    title = title + item.uri;
                }
                nowPlaying = title;
            }
            else
            {
                // Without a title, artist, album and year are ignored and the uri stands alone; an
                // empty uri leaves the text empty.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        // The built text is the single format argument of the listening_to string resource, so
        // even an empty text yields that resource's fixed wording.
        return getString(R.string.listening_to, nowPlaying);
    }



    private void setPlaylistMode(Playlist.ShuffleMode order, String songMessage)
    {
        // Sets the order on the activity's playlist and on the service's playlist separately,
        // since the two can be different objects, then persists the enum name so the choice
        // survives restarts.
        if (this.playlist != null)
            this.playlist.shuffleMode = order;
        final Playlist plist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (plist != null)
            plist.shuffleMode = order;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                String setting = order.name();
                ed.putString(PREF_PLAYLIST_MODE, setting);
                // commit writes the preferences synchronously before returning.
                ed.commit();
            }
        }
        // Menu callers pass null to stay silent; the shuffle indicator passes a message, which is
        // then toasted.
        if (songMessage != null && songMessage.length() > 0)
        {
            showToast(songMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String songMessage)
    {
        // The service receives the mode through its setRepeatMode method, while the activity's
        // playlist gets a direct field write; the saved name is read back by enum name elsewhere.
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);
        if (this.playlist != null)
            this.playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                String setting = mode.name();
                ed.putString(PREF_REPEAT_MODE, setting);
                ed.commit();
            }
        }
        // As with shuffle, only the repeat indicator supplies a message; menu selections change
        // the mode quietly.
        if (songMessage != null && songMessage.length() > 0)
        {
            showToast(songMessage);
        }
    }

    /**
     * Reuses one Toast, so quick successive calls replace the visible text instead of queueing
     * several toasts; null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Colors the play, pause and stop icons and the title and time text. Opaque white (0xFFFFFFFF)
     * is read as "no color chosen": the text color is then taken from the toolbar_theme attribute,
     * and if that attribute does not resolve the previous toolbarTextColor stays. toolbarIconColor
     * is derived from the theme's secondary color against the text color.
     */
    private void applyToolbarColors(int textColor)
    {
        int color = textColor;
        if (color == 0xFFFFFFFF)
        {
            int color_attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (color_attr != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, color_attr));
                this.toolbarTextColor = color;
            }
        }
        else
        {
            this.toolbarTextColor = color;
        }
        this.toolbarIconColor = this.toolbarTextColor;
        int color_attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (color_attr != 0)
        {
            this.toolbarIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, color_attr), this.toolbarTextColor);
        }
        // Icons are tinted with SRC_IN, which keeps each icon's shape and replaces its color with
        // the text color.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(this.toolbarTextColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(this.toolbarTextColor);
        view = (ImageView)findViewById(R.id.stop);
        if (view != null)
            view.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three RingtoneManager constants.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }


    /**
     * Before API 23 (M) there is no runtime write-settings grant, so writing counts as allowed;
     * from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Treats a missing TelephonyManager as having telephony; only a reported PHONE_TYPE_NONE
     * returns false, which hides and blocks the ringtone option on devices without a phone radio.
     */
    private boolean hasTelephony()
    {
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED; a read-only mount or any
     * other state returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return( Environment.MEDIA_MOUNTED.equals(state) );
    }



    /**
     * The same listener handles both buttons, so its onClick must switch on which; the cancel
     * listener covers back presses or outside touches that press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    //endregion

    //region Playlist Management & Activity Result: SetRingtone, expandTracklist, Adapter
    private void setRingtoneWithPermission(int type, final int pos)
    {
        // Type and row are stored first because the answer arrives later, in
        // onRequestPermissionsResult or a dialog callback, which read them back from these fields.
        this.permissionRequestCode = type;
        this.permissionRequestTrack = pos;
        boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission)
        {
            // When the system advises a rationale, the permission request waits until the user
            // presses OK on the explanation dialog; cancel or back drops the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested again
                // once the user has accepted it.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code rather than type so the answer is routed
                                // through the matching case of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio173881.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio173881.this.permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio173881.this.permissionRequestCode = -1;
                                Radio173881.this.permissionRequestTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog) {
                        Radio173881.this.permissionRequestCode = -1;
                        Radio173881.this.permissionRequestTrack = -1;
                    }
                };

                showConfirmDialog(message, listener, onCancel);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Permission already granted, so the action runs at once. Type codes 1, 2 and 3 select
            // ringtone, notification and alarm; any other code does nothing, and the stored
            // request is cleared in every case.
            switch (type)
            {
                case 1:
                    setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionRequestTrack = -1;
        }
    }

    /**
     * Shows an explanation and, on OK, opens the system write-settings screen for this package;
     * the chosen type and row wait in the fields until onActivityResult sees
     * REQUEST_CHANGE_SETTINGS, while cancel or back drops them.
     */
    private void requestWriteSettingsPermission(int type, int pos)
    {
        this.permissionRequestCode = type;
        this.permissionRequestTrack = pos;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
                        Radio173881.this.startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio173881.this.permissionRequestCode = -1;
                        Radio173881.this.permissionRequestTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog) {
                Radio173881.this.permissionRequestCode = -1;
                Radio173881.this.permissionRequestTrack = -1;
            }
        };

        showConfirmDialog(message, listener, onCancel);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes here are the ringtone type codes 1 to 3 used when the permission was
        // requested; each calls setRingtone with the matching RingtoneManager type for the stored
        // row. An empty grantResults array, as on a cancelled request, skips the action, and other
        // codes go to the superclass.
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        // Cleared after every result, including codes handled by the superclass.
        this.permissionRequestCode = -1;
        this.permissionRequestTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CHANGE_SETTINGS:
                // Back from the settings screen: if writing is now allowed and a request is still
                // stored, the storage permission step runs next with the same type and row;
                // otherwise the request is dropped.
                if (canWriteSettings())
                {
                    if (this.permissionRequestCode != -1 && this.permissionRequestTrack != -1)
                        setRingtoneWithPermission(this.permissionRequestCode, this.permissionRequestTrack);
                }
                else
                {
                    this.permissionRequestCode = -1;
                    this.permissionRequestTrack = -1;
                }
                break;

            default:
                break;
        }
        // The superclass always receives the result as well, including REQUEST_CHANGE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored; any other position starts that row through playTrack.
        if (position < 0)
            return;
        playTrack(position);

        String eventText = getEventName();
        String activityText = getActivityTitleForAnalytics();
    }

    private void startPlaylistLoad(long maxAgeMillis)
    {
        // Asks the playlist manager service to load the stored playlist file, passing in
        // milliseconds how old a stored copy may be; PlaylistManagerReceiver handles the LOADED
        // and NOT_LOADED broadcasts that answer it.
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173881.PlaylistManager.action.LOAD", null, this, Radio173881_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Builds an unexpanded playlist with the current shuffle order, publishes it through
        // setCurrentPlaylist for the manager to work on, then sends the resource array ids for
        // track files, titles, descriptions and types. The request asks the manager to save after
        // expanding, and the refresh action shows progress until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status hides it.
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173881.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173881_PlaylistManager.class);
        Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173881/radio_playlist_11";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // getPlaylistMode reads the playlist that is about to be replaced, so the user's shuffle
        // choice carries over to the expanded list.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, the same value onCreate uses when it builds
        // the list directly.
        expander.id = this.getClass().getName();
        Playlist preExpandedPlaylist = expander.build();
        Radio173881_PlaylistManager.setCurrentPlaylist(preExpandedPlaylist);

        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173881_track_files);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173881_track_titles);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173881_track_descriptions);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173881_track_types);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }


    private void refreshPlaylistAdapter()
    {
        // Before onCreate assigns recyclerView there is nothing to fill, so the call does nothing.
        if (this.recyclerView == null)
            return;
        // The first call creates the adapter, passing the activity three times along with the
        // playlist and row layout; later calls only swap in the current playlist so listeners and
        // scroll state are kept.
        if (recyclerView.getAdapter() == null)
        {
            int layoutId = R.layout.audio_list_row_radio173881;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, layoutId);
            this.recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scrolls back to the row saved in onPause or before a refresh.
        restoreListPosition();
        // Autoplay waits for both a playlist and a bound service; onServiceConnected applies the
        // same rule, so whichever of the two runs second performs it.
        if (this.playlist != null && this.audioService != null)
        {
            // A track requested by the launching intent takes precedence over plain autoplay of
            // row 0. It is played only when the service is stopped, or paused on a different list,
            // and the request is dropped either way.
            if (this.autoPlayTrack >= 0)
            {
                boolean sameAsLastPlayed = playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Idle means stopped, or paused while holding a different playlist; a service
                // paused on this same list is left paused rather than restarted.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsLastPlayed))
                {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else
            {
                // No request is pending, so nothing more is done.
                if (!this.autoPlayPending) return;
                boolean sameAsLastPlayed = playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsLastPlayed))
                {
                    playTrack(0);
                }
            }
            // Reached after a specific-track request as well, so row 0 is never started afterwards
            // for the same launch.
            this.autoPlayPending = false;
        }
    }

    private void savePlaylist()
    {
        // Publishes this.playlist as the manager's current playlist before starting the save,
        // since the intent itself carries only the file name.
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173881.PlaylistManager.action.SAVE", null, this, Radio173881_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio173881_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Carries the playing position over to a newly loaded playlist and hands it to the audio service
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // With no service or no new list nothing is handed over.
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // equals compares with the activity's previous playlist; when the service holds
                // that very object the index search is skipped and only the state is copied.
                if (!servicePlaylist.equals((Object) this.playlist))
                {
                    // A service holding some other list keeps it, and the method returns before
                    // the new list is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item there is the one it is
                    // playing; otherwise the current item is looked up in the new list, first as
                    // an item and then by uri. For example, a service index of -1 with its current
                    // item at row 2 of the new list gives 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state before being handed to the
                // service.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // Player type 3 is set every time this activity hands a playlist to the service.
            this.audioService.playerType = 3;
        }
    }
    //endregion

    //region Utilities: getPrefs
    private SharedPreferences getPrefs()
    {
        // MODE_PRIVATE preferences file shared by every instance of this activity.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }
    //endregion

    //region ServiceConnections
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs when bindService completes. The service is read from the binder's serviceReference
        // and may come back null, which the checks below allow for.
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            Radio173881.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Radio173881.this.serviceBound = true;
            // Controls are painted from the service's state at once, before the playlist is
            // reconciled.
            Radio173881.this.updatePlaybackUi();
            if (Radio173881.this.audioService != null)
            {
                // A service found paused on this list starts the time text blinking, the same
                // signal the Paused broadcast gives.
                if (Radio173881.this.isPlaylistActive() && Radio173881.this.audioService.getState() == AudioService.PlaybackState.Paused )
                {

                    // A paused service makes the time text blink.
                    if (Radio173881.this.progressBlinker != null)
                    {
                        Radio173881.this.progressBlinker.start();
                    }
                }
            }
            if (Radio173881.this.playlist != null && Radio173881.this.audioService != null)
            {
                Playlist serviceList = Radio173881.this.audioService.getPlaylist();
                // A service with no list adopts the activity's; one holding the same list keeps
                // its own instance and the activity switches to it, so both share one current
                // index and state. A service on another list is left alone.
                if (serviceList == null || serviceList.size() == 0)
                {
                    Radio173881.this.audioService.setPlaylist(Radio173881.this.playlist);
                    Radio173881.this.audioService.playerType = 3;
                    Radio173881.this.audioService.setPaused(false);
                }
                else
                if (Radio173881.this.playlist.isSamePlaylist(serviceList))
                {
                    Radio173881.this.playlist = serviceList;
                    Radio173881.this.audioService.playerType = 3;
                    Radio173881.this.audioService.setPaused(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Same idle rule as in refreshPlaylistAdapter; both autoplay requests are cleared
                // here whether or not a track starts.
                boolean sameAsLastPlayed = Radio173881.this.playlist.isSamePlaylist(Radio173881.this.audioService.getPlaylist());
                boolean idle = Radio173881.this.audioService.isStopped() || (Radio173881.this.audioService.isPaused() && !sameAsLastPlayed);
                if (Radio173881.this.autoPlayTrack >= 0)
                {
                    if (idle)
                        Radio173881.this.playTrack(Radio173881.this.autoPlayTrack);
                    Radio173881.this.autoPlayTrack = -1;
                    Radio173881.this.autoPlayPending = false;
                }
                else if (Radio173881.this.autoPlayPending)
                {
                    if (idle)
                        Radio173881.this.playTrack(0);
                    Radio173881.this.autoPlayPending = false;
                }
            }
        }

        // Android calls this when the connection is lost unexpectedly, not after unbindService, so
        // onStop resets serviceBound itself.
        public final void onServiceDisconnected(ComponentName name)
        {
            Radio173881.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Stores the cache service, then calls switchTo with the shared cache file name
            // followed by mergeAndDelete with this activity's own cache file name, in that order.
            Radio173881.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Radio173881.this.cacheBound = true;

            Radio173881.this.cacheService.switchTo("audio_cache.dat");
            Radio173881.this.cacheService.mergeAndDelete("Radio173881_cache.dat");
        }

        // pendingLoader is dropped together with the binding.
        public final void onServiceDisconnected(ComponentName name) {
            Radio173881.this.cacheBound = false;
            Radio173881.this.pendingLoader = null;
        }
    };
    //endregion

    //region BlinkController, ProgressUpdater
    private BlinkController progressBlinker = new BlinkController(new Runnable()
    {
        // Each tick flips the time text between visible and invisible; blinkState records which of
        // the two comes next, so alternate ticks hide and show it.
        public final void run()
        {
            if (Radio173881.this.timeCurrentView != null)
            {
                if (Radio173881.this.blinkState) {
                    Radio173881.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio173881.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio173881.this.blinkState = !Radio173881.this.blinkState;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        // Updates seek bar and time from the service position, showing 0:00 when getPosition
        // returns -1, and posts itself again after 1000 ms only while the service is playing, so
        // the chain ends on pause or stop. It posts on the seek bar when one was found and on the
        // time text otherwise.
        public final void run()
        {
            if (Radio173881.this.audioService != null)
            {
                if (Radio173881.this.seekBar != null)
                {
                    int position = Radio173881.this.audioService.getPosition();
                    if (position != -1)
                    {
                        Radio173881.this.seekBar.setProgress(position);
                        String currentTime = TimeFormatter.format(position);
                        Radio173881.this.setTimeText(currentTime);
                    }
                    else
                    {
                        Radio173881.this.seekBar.setProgress(position);
                        String currentTime = "0:00";
                        Radio173881.this.setTimeText(currentTime);
                    }
                    if (Radio173881.this.audioService.isPlaying())
                    {
                        Radio173881.this.seekBar.postDelayed(Radio173881.this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    int position = Radio173881.this.audioService.getPosition();
                    if (position != -1)
                    {
                        String currentTime = TimeFormatter.format(position);
                        Radio173881.this.setTimeText(currentTime);
                    }
                    else
                    {
                        String currentTime = "0:00";
                        Radio173881.this.setTimeText(currentTime);
                    }
                    if (Radio173881.this.audioService.isPlaying())
                    {
                        Radio173881.this.timeCurrentView.postDelayed(Radio173881.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    //endregion

    //region Menu & Playback: createAdapter, ItemContextMenuListener
    private void playTrack(int pos)
    {
        // Moves the activity's playlist to the row first, then takes the item from the adapter;
        // with no adapter, no item at that row or no service, nothing is started.
        if ( this.playlist != null )
            this.playlist.setCurrentIndex(pos);
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(pos) : (AudioItem)null;
        if ( item != null && this.audioService != null )
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setPaused(false);
            // The play action name comes from the service instance, and the intent carries the row
            // index.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, pos);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi look it up again and
            // rewrite the now-playing text.
            this.trackTitleView = null;

            // If not yet bound, the play intent doubles as the bind intent and the UI update waits
            // for onServiceConnected.
            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, and the playlist's state
     * name and current index, all in the activity's getPreferences file rather than the PREFS_NAME
     * file.
     */
    void saveListPosition() {
        if (layoutManager == null)
            return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null)
            return;
        ed.putInt(PREF_LIST_INDEX, listIndex);
        if (this.playlist != null)
        {
            ed.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
            ed.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
        }
        ed.commit();
    }

    void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null)
            return;
        // Only the scroll row is read back, defaulting to row 0 when nothing was saved.
        int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
        if (layoutManager != null)
        {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    // Shows the progress on the refresh action, or remembers to do so once the menu exists
    private void showRefreshAction()
    {
        // Expanding the refresh item's action view shows progress; before onCreateOptionsMenu
        // assigns refreshItem, the request is stored and replayed there.
        if (this.refreshItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        // Collapses the progress view when the item exists and always drops any stored request.
        if (this.refreshItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    private boolean isPlaylistActive()
    {
        // True when the service currently holds the same playlist as this screen, as judged by
        // Playlist.isSamePlaylist; updatePlaybackUi and every AudioServiceReceiver broadcast are
        // gated on it.
        return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    void updatePlaybackUi()
    {
        // Does nothing unless the service plays this playlist, so playback of another list never
        // paints these controls.
        if (this.audioService != null)
        {
            if ( isPlaylistActive() )
            {
                // An active service shows its position and starts the one-second progress updates
                // while playing; an inactive one shows 0:00.
                if (this.audioService.isActive())
                {
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1)
                    {
                        String currentTime = TimeFormatter.format(position);
                        setTimeText(currentTime);
                    }
                    else
                    {
                        String currentTime = "0:00";
                        setTimeText(currentTime);
                    }
                    if ((this.audioService.isPlaying()) && (this.timeCurrentView != null))
                    {
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    setTimeText("0:00");
                }

                boolean isPlaying = this.audioService.isPlaying();
                updatePlayPauseButtons( isPlaying );
            }
        }
    }

    private void updatePlayPauseButtons( boolean isPlaying )
    {
        // Shows exactly one of play or pause: pause while this playlist is playing, play
        // otherwise. Each button is looked up on first use and skipped if the layout lacks it.
        final boolean playing = isPlaying && isPlaylistActive();
        if ( this.playButton == null )
            this.playButton = (ImageButton)findViewById(R.id.play);
        if ( this.playButton != null )
        {
            if (playing)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if ( this.pauseButton == null )
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if ( this.pauseButton != null )
        {
            if (playing)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Prefers the activity's playlist, then the service's shuffle order, and returns
        // SEQUENTIAL when neither exists.
        Playlist.ShuffleMode order = null;
        if (order == null)
        {
            if (this.playlist != null)
            {
                order = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                order = this.audioService.getShuffleMode();
            }
            else
            {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }
    //endregion

    //region App lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(Radio173881.this);
        setToolbarTitle(R.string.Radio173881_activity_title);
        
        // Inflates the radio control bar into the music_controls stub; setInflatedId(-1) leaves
        // the inflated root with its own id. The stub is hidden if nothing was inflated.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View stubInflated = stub.inflate();
            if (stubInflated == null)
                stub.setVisibility(View.GONE);
        }

        // The three buttons are wired to onClick here; updatePlayPauseButtons repeats the same
        // lazy lookups for play and pause.
        if ( this.playButton == null )
            this.playButton = (ImageButton)findViewById(R.id.play);
        if ( this.playButton != null )
            this.playButton.setOnClickListener(this);
        if ( this.pauseButton == null )
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if ( this.pauseButton != null )
            this.pauseButton.setOnClickListener(this);
        if ( this.stopButton == null )
            this.stopButton = (ImageButton)findViewById(R.id.stop);
        if ( this.stopButton != null )
            this.stopButton.setOnClickListener(this);
        // setHasFixedSize(true) tells RecyclerView that its own size does not depend on the
        // adapter contents.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1 and takes the default station id from StationNames.
        if ( this.stationId == -1 )
            this.stationId = StationNames.getDefaultId(this);
        boolean restoredInstance = (savedInstanceState != null);
        boolean trackInfoActive = false;
        // A recreated instance restores dialog, status and menu state; a pending info lookup also
        // counts as active track info, which changes the maximum age sent with the playlist load
        // below.
        if (restoredInstance)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            trackInfoActive = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            // getParcelable returns null when no lookup was pending, since onSaveInstanceState
            // writes this key only for a non-null item.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if ( this.pendingItem != null )
                trackInfoActive = true;
            this.trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESC);
            this.trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // A restored status text is drawn again at once.
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_WHEN_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if ( intent != null )
        {
            // The launch intent's autoplay row applies only to a fresh start; recreation sets -1.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        this.autoPlayPending = (savedInstanceState == null) && !fromNotification;
        // When the manager is not already loading or expanding, an expandable list is requested
        // from it and any other list is built here and shown at once. Otherwise a request is
        // already in flight and its broadcast will deliver the list.
        if (!Radio173881_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the list is expandable is decided from the track type and file resource
            // arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio173881_track_types, R.array.Radio173881_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                boolean useCache = this.showingTrackInfo || trackInfoActive;
                // With track info showing or pending the maximum age sent is 0; otherwise it is
                // one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = (useCache) ? 0 : 24L * 60L * 60L * 1000L;
                startPlaylistLoad(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173881/radio_playlist_11";
                // Builds the list from four parallel resource arrays of files, titles,
                // descriptions and types.
                expander = expander.addTracks(this, R.array.Radio173881_track_files, R.array.Radio173881_track_titles, R.array.Radio173881_track_descriptions, R.array.Radio173881_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = (getPlaylistMode());
                expander.repeatMode = (Playlist.RepeatMode.OFF);
                expander.id = getClass().getName();
                this.playlist = expander.build();

                // A directly built list is complete, so the adapter and any autoplay can run
                // without waiting for the manager.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A recreated instance keeps the flags from its bundle; only a fresh start recomputes
            // them here.
            if (!restoredInstance)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio173881_track_types, R.array.Radio173881_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            // Restores the refresh progress indicator while an expansion is still running.
            if (Radio173881_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null )
        {
            this.displayRotation = display.getRotation();
        }

        // Opaque white asks applyToolbarColors to take the text color from the theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(0xFFFFFFFF);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the banner into the same layout once a delayed ad load is signalled.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status runs a new
        // expansion and SAVED a reload accepting copies up to one day old; other statuses leave
        // the list as it is. The AdManager restart hook also runs only on this path.
        if (this.playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Radio173881_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long MAX_PLAYLIST_AGE = 24L * 60L * 60L * 1000L;
                startPlaylistLoad(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position is saved on every pause so restoreListPosition can return to it.
        saveListPosition();
        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again when Android
        // keeps the instance across a configuration change.
        this.retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if ( this.playlistExpandable && !Radio173881_PlaylistManager.isSavingOrExpanding(this) )
            savePlaylist();
        // cancel(true) may interrupt the background loop, which also checks isCancelled between
        // items.
        if ( this.cacheTask != null )
        {
            this.cacheTask.cancel( true );
            this.cacheTask = null;
        }
        // Unbinding pairs with the bind in onStart; both flags reset so the next onStart binds
        // again.
        if (this.serviceBound)
        {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // Each receiver is unregistered and set to null so onStart creates and registers a fresh
        // one.
        if (this.audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropped view references are looked up again when next needed.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending lookup item is saved so onCreate can mark track info active again; the
        // lookup task itself does not survive recreation.
        if (this.pendingItem != null)
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, this.pendingItem);
        outState.putString(BUNDLE_LAST_BAD_HTML, this.lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // Scroll is read from the live dialog view only while it shows; otherwise no scroll key is
        // written and onCreate reads 0.
        if (this.showingTrackInfo)
        {
            if (this.trackInfoView != null)
            {
                View view = this.trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    this.trackInfoScrollY = view.getScrollY();
                    outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
                }
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESC, this.trackInfoDescription);
        outState.putBoolean(BUNDLE_START_WHEN_READY, this.startProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, this.playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; the superclass
        // result is returned unchanged.
        this.retainingInstance = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        this.playerMode = PodcastPreferences.getPlayerType(this);
        // Binding is requested once: serviceBinding covers the time between bindService and
        // onServiceConnected. The START action with player type 3 serves as the bind intent.
        if (!this.serviceBound && !this.serviceBinding)
        {
            this.serviceBinding = true;
            Intent playbackIntent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null, this, AudioService.class);
            playbackIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(playbackIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when absent, so each is registered once
        // between an onStart and the following onStop.
        if (this.audioReceiver == null)
        {
            IntentFilter audio_filter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
            audio_filter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audio_filter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
            audio_filter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
            audio_filter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
            audio_filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();

            if (this.audioReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioReceiver, audio_filter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter playlist_filter = new IntentFilter("com.ixlevan.lisbonradios.Radio173881.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlist_filter.addAction("com.ixlevan.lisbonradios.Radio173881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlist_filter.addAction("com.ixlevan.lisbonradios.Radio173881.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlist_filter.addAction("com.ixlevan.lisbonradios.Radio173881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlist_filter.addAction("com.ixlevan.lisbonradios.Radio173881.PlaylistManager.broadcast.ERROR");
            playlist_filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlist_filter);
            }
        }

        // Controls are painted from the service right away, before any broadcast arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // An opaque white background is not applied to the control bar; any other swatch color is
        // stored and applied.
        if (bgColor != 0xFFFFFFFF)
        {
            this.toolbarColor = bgColor;
            LinearLayout musicbar = (LinearLayout)findViewById(R.id.music_controls);
            if (musicbar != null)
            {
                musicbar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The info dialog is filled only while showingTrackInfo is set and its view
                // exists. Each section shows heading, line and value together when its text is
                // non-empty and hides all three otherwise; the title always shows, falling back to
                // track_has_no_title.
                if (!this.showingTrackInfo || trackInfoView == null)
                    return;
                TextView text;
                View divider;
                TextView valueText;
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        text.setText(this.trackInfoTitle);
                    else
                        text.setText(getString(R.string.track_has_no_title));
                }
                divider = trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueText != null)
                    {
                        valueText.setText(this.trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueText != null)
                        valueText.setVisibility(View.GONE);
                }
                divider = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueText != null)
                    {
                        valueText.setText(this.trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueText != null)
                        valueText.setVisibility(View.GONE);
                }
                divider = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueText != null)
                    {
                        valueText.setText(this.trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueText != null)
                        valueText.setVisibility(View.GONE);
                }
                divider = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueText != null)
                    {
                        valueText.setText(this.trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueText != null)
                        valueText.setVisibility(View.GONE);
                }
                divider = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueText != null)
                    {
                        valueText.setText(this.trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        // scrollTo is posted so it runs after the dialog has laid out its text;
                        // before layout the view has no content height to scroll through.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, Radio173881.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueText != null)
                        valueText.setVisibility(View.GONE);
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Preparing the progress dialog starts the lookup for pendingItem; the result
                // returns later through listener objects that receive the activity and the item.
                if ( this.pendingItem != null)
                {
                    final AudioItem item = this.pendingItem;
                    if ( item.type.isLiveStream() )
                    {
                        // A live stream whose uri equals lastBadHtml gets an empty info dialog at
                        // once instead of a new StreamInfoTask.
                        boolean job_ok = isNewTrackHtml(item.uri);
                        if (job_ok)
                        {
                            this.pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Radio173881StreamInfoListener(this, item));
                            String[] urls = new String[] { item.uri };
                            this.pendingTask = task;
                            task.execute(urls);
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        this.pendingItem = item;
                        InfoCallback listener = new Radio173881TagInfoCallback(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            this.pendingTask = task;
                            try
                            {
                                String path = item.uri;
                                String audioFolder = this.playlist != null ? this.playlist.folder : null;
                                // Assets open relative to the playlist folder when one is set;
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3", and without a
                                // folder the uri is opened as given.
                                if (audioFolder != null && !"".equals(audioFolder))
                                {
                                    path = audioFolder + "/" + path;
                                }
                                AssetFileDescriptor asset = getAssets().openFd(path);
                                AssetFileDescriptor[] assets = new AssetFileDescriptor[] { asset };
                                task.execute(assets);
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the pending state is cleared and
                                // a failure runnable is posted instead of running a task.
                                e.printStackTrace();
                                this.pendingTask = null;
                                this.pendingItem = null;
                                if ( this.handler != null )
                                {
                                    handler.post(new Radio173881AssetInfoFailedRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Any other item is read as a file path with FileInfoTask.
                            FileInfoTask task = new FileInfoTask(listener);
                            String[] files = new String[] { item.uri };
                            this.pendingTask = task;
                            task.execute(files);
                        }
                    }
                }
                else if (this.handler != null)
                {
                    // With no pending item, a runnable reporting that no info is available is
                    // posted.
                    this.handler.post(new Radio173881NoTrackInfoRunnable(this));
                }
                break;
        }
    }

    private boolean isNewTrackHtml(String html)
    {
        // True for a non-null string that differs from lastBadHtml; a null argument returns false.
        return (html != null && !html.equals(lastBadHtml));
    }

    protected Dialog onCreateDialog(int id)
    {
        // Called once per id by the managed dialog system; later shows reuse the dialog until
        // removeDialog discards it.
        Dialog dialog = null;
        switch(id)
        {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling aborts the running task and removes the dialog so the next
                        // lookup builds a new one; with no task running, the cancel changes
                        // nothing.
                        if (Radio173881.this.pendingTask != null)
                        {
                            Radio173881.this.pendingTask.cancel(true);
                            Radio173881.this.pendingTask = null;
                            Radio173881.this.pendingItem = null;
                            Radio173881.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                pd.setOnCancelListener(listener);
                dialog = pd;
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog to fill and
                // onSaveInstanceState to read its scroll.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dlgInterface, int whichButton) {
                        // OK and cancel both clear showingTrackInfo, which stops onPrepareDialog
                        // from filling the view and onSaveInstanceState from saving scroll.
                        Radio173881.this.showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog) {
                        Radio173881.this.showingTrackInfo = false;
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener);

                AlertDialog alert = builder.create();
                dialog = alert;
                break;
            }
        }
        return dialog;
    }

    @Override
    public void onDestroy()
    {
        // Cancels any metadata task so it no longer reports to this instance, and drops the
        // service reference.
        if (this.pendingTask != null)
        {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    //endregion

    //region Broadcast receivers
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this playlist.
            if (!Radio173881.this.isPlaylistActive())
                return;

            if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action))
            {
                String str_state = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // Enum.valueOf throws if the extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(str_state);
                switch ( playerState )
                {
                    // Stopped resets seek bar and time to zero, shows play, ends blinking with the
                    // time left visible, and clears the title unless it already reads no_track.
                    case Stopped:
                        if ( Radio173881.this.seekBar == null )
                            Radio173881.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (Radio173881.this.seekBar != null)
                            Radio173881.this.seekBar.setProgress(0);
                        String time0 = "0:00";
                        Radio173881.this.setTimeText(time0);
                        Radio173881.this.updatePlayPauseButtons(false);
                        if (Radio173881.this.progressBlinker != null && Radio173881.this.timeCurrentView != null)
                        {
                            Radio173881.this.progressBlinker.stop();
                            Radio173881.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio173881.this.statusText != null && !Radio173881.this.statusText.equals(Radio173881.this.getString(R.string.no_track)))
                        {
                            Radio173881.this.setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button and
                    // restarts the clock at 0:00.
                    case Preparing:
                        if (Radio173881.this.audioService != null)
                            Radio173881.this.setTrackTitle(Radio173881.this.audioService.getNowPlayingText());
                        Radio173881.this.updatePlayPauseButtons(true);
                        if (Radio173881.this.progressBlinker != null && Radio173881.this.timeCurrentView != null)
                        {
                            Radio173881.this.progressBlinker.stop();
                            Radio173881.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio173881.this.seekBar != null)
                            Radio173881.this.seekBar.setProgress(0);
                        String time1 = "0:00";
                        Radio173881.this.setTimeText(time1);
                        break;
                    // Playing repaints from the service, which also schedules the one-second
                    // progress updates, and ends any blinking.
                    case Playing:
                        Radio173881.this.updatePlaybackUi();
                        Radio173881.this.updatePlayPauseButtons(true);
                        if (Radio173881.this.progressBlinker != null && Radio173881.this.timeCurrentView != null)
                        {
                            Radio173881.this.progressBlinker.stop();
                            Radio173881.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blinking time display.
                    case Paused:
                        Radio173881.this.updatePlayPauseButtons(false);
                        if (Radio173881.this.progressBlinker != null)
                        {
                            Radio173881.this.progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list reflects the new state.
                RecyclerView.Adapter adapter = Radio173881.this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Radio173881.this.seekBar != null)
                {
                    // The broadcast position updates the seek bar when one exists and the time
                    // text in either case.
                    int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    Radio173881.this.seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    Radio173881.this.setTimeText(currentTime);
                }
                else
                {
                    int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    String currentTime = TimeFormatter.format(position);
                    Radio173881.this.setTimeText(currentTime);
                }
            }
            else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Missing or empty text shows no_track. Text arriving while the service is stopped
                // is blanked unless no_track already shows; for example, with status "Station X"
                // and state Stopped the title becomes empty.
                String trackTitle = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = Radio173881.this.getString(R.string.no_track);
                }
                else if (Radio173881.this.audioService != null && Radio173881.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Radio173881.this.statusText != null && !Radio173881.this.statusText.equals(Radio173881.this.getString(R.string.no_track)))
                {
                    trackTitle = "";
                }
                Radio173881.this.setTrackTitle(trackTitle);
            }
            else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without one changes nothing.
                String error = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
                if (error != null)
                    Radio173881.this.setTrackTitle(error);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // nothing to do
            }
            else if ("com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action))
            {
                // nothing to do
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.ixlevan.lisbonradios.Radio173881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // canAutoplay compares the service's list with the playlist held before this
                // broadcast, and getPlaylistMode likewise reads the old list's order, so both run
                // before playlist is replaced. Repeat is reset to OFF on every load.
                boolean canAutoplay = true;
                if ( audioService != null )
                    canAutoplay = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getPlaylistMode();
                // The manager publishes the loaded list as its current playlist; without one the
                // broadcast changes nothing.
                Playlist preloadedPlaylist = Radio173881_PlaylistManager.getCurrentPlaylist();
                if (preloadedPlaylist != null)
                {
                    playlist = preloadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    // Order matters: the position is synced with the service, the adapter is
                    // filled and may autoplay, and then the list is saved back.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    // The service takes the new list when it had none or held the same list; the
                    // sync above may already have done so.
                    if (canAutoplay && Radio173881.this.audioService != null)
                    {
                        Radio173881.this.audioService.setPlaylist(playlist);
                        Radio173881.this.audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A service paused on this list resumes the blinking display after the reload.
                    if (Radio173881.this.audioService != null && Radio173881.this.isPlaylistActive() &&
                            Radio173881.this.audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (Radio173881.this.progressBlinker != null)
                        {
                            Radio173881.this.progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.ixlevan.lisbonradios.Radio173881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored list could be loaded, so the full expansion runs instead.
                expandPlaylist();
            }
            else if ("com.ixlevan.lisbonradios.Radio173881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as after a load but without a save here, since expandPlaylist
                // asked the manager to save after expanding; the refresh progress ends whether or
                // not a list arrived.
                boolean canAutoplay = true;
                if (audioService != null)
                    canAutoplay = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getPlaylistMode();
                Playlist expandedPlaylist = Radio173881_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    if (canAutoplay && Radio173881.this.audioService != null)
                    {
                        Radio173881.this.audioService.setPlaylist(playlist);
                        Radio173881.this.audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.ixlevan.lisbonradios.Radio173881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("com.ixlevan.lisbonradios.Radio173881.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an ERROR_EXPANDING status ends the progress indicator; other statuses are
                // ignored, and PlaylistStatus.valueOf throws for an unknown name.
                String statusStr = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status)
                    {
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
    //endregion

    /**
     * Task for updating or refreshing {@link AudioCacheService}
     */
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Both background and UI steps dereference activity, so it has to be assigned before
         * execute.
         */
        Radio173881 activity;

        CacheSyncTask()
        {
        }

        protected final void onCancelled()
        {
        }

        protected final void onPostExecute(Object obj)
        {
            // The result is the Boolean from doInBackground; the list redraws only when something
            // changed and the task was not cancelled.
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter playlistAdapter = this.activity.recyclerView.getAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }

        protected final Object doInBackground(Object[] objArr)
        {
            // Reconciles the cache service's record of each playlist track with the files on disk
            // and with the player, stopping early once cancelled. Returns whether any record
            // changed.
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null)
            {
                // cacheEnabled gates every file check: while storage is not ready, every cached
                // flag is treated as stale.
                boolean cacheEnabled = NetworkUtils.isStorageReady();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();

                if (this.activity.audioService != null)
                {
                    boolean sameList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Unless the service holds the same list, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playerItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean matchesCurrent = item.isSameAs(playerItem);
                            if (this.activity.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                // A cached flag whose file is gone is cleared; a DOWNLOADED item
                                // without the flag gains it when the file exists, or falls back to
                                // NONE.
                                if (cacheItem.cached)
                                {
                                    if (!(cacheEnabled && Radio173881.isStoredFile(this.activity, cacheItem.fileName)))
                                    {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && Radio173881.isStoredFile(this.activity, cacheItem.fileName))
                                        this.activity.cacheService.setItemFlag(url, true);
                                    else
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                // state comes from the cacheItem fetched above, before any
                                // setItemState call in this pass.
                                CacheItem.CacheState state = cacheItem.state;
                                // With automatic download allowed, queued items that are
                                // downloadable and not live streams are requested.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        this.activity.cacheService.requestDownload(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!sameList || !matchesCurrent))
                                {
                                    // A row marked playing or streaming that is not the service's
                                    // current item is set to STOPPED.
                                    this.activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped player leaves its state as it is.
                            if (sameList && matchesCurrent)
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    else
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the cached flags are reconciled; changed is set for
                    // every tracked item that needed an update.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (this.activity.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached)
                                {
                                    // A cached item whose file is present needs nothing; otherwise
                                    // its flag is cleared.
                                    if (cacheEnabled && Radio173881.isStoredFile(this.activity, cacheItem.fileName))
                                        continue;
                                    this.activity.cacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    // Uncached items matter only in DOWNLOADED state.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && Radio173881.isStoredFile(this.activity, cacheItem.fileName))
                                        this.activity.cacheService.setItemFlag(url, true);
                                    else
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
    }

    //region Listeners: View.OnClickListener
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService == null)
                    return;
                // Play hands the playlist to the service and starts from the playlist's current
                // row, or row 0 when there is no playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                startService(intent);

                String eventText = getEventName();
                String activityText = getActivityTitleForAnalytics();
            }
            else if (viewId == R.id.pause)
            {
                if (audioService == null)
                    return;
                // Pause and stop go to the service as intents built from its own action names;
                // without a bound service these buttons do nothing.
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            else if (viewId == R.id.stop)
            {
                if (audioService == null)
                    return;
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            else if (viewId == R.id.prev)
            {
                // When the service plays this list, previous and next go to it; otherwise only the
                // on-screen selection moves and the rows redraw. With no playlist an error toast
                // shows.
                if (isPlaylistActive())
                {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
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
            }
            else if (viewId == R.id.next)
            {
                if (isPlaylistActive())
                {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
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
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts a message naming the new
                // state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                }
                else
                {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                String message;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the activity
                // playlist's mode, or from OFF when there is no playlist.
                switch((this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }
    //endregion

    //region Utility Methods: setRingtone, setTimeText, setTrackTitle
    private void setRingtone(int pos, int type)
    {
        // Checks in order that storage is mounted, a playlist exists, the row is valid, the item
        // is not a live stream, and a phone radio exists when setting a ringtone; the first
        // failure shows a toast and stops. SetRingtoneService does the actual work.
        if (!isExternalStorageMounted())
        {
            String typeName = getRingtoneTypeName(type);
            String message = this.getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (this.playlist.isValidIndex(pos)) ? this.playlist.getItem(pos) : (AudioItem)null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            String typeName = getRingtoneTypeName(type);
            String message = this.getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        final String audioFolder = this.playlist.folder;
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", audioFolder);
        intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setTimeText(String formattedText)
    {
        // Looks up the time view on first use and skips the text when the layout has none.
        if (this.timeCurrentView == null)
            this.timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (this.timeCurrentView != null)
            this.timeCurrentView.setText(formattedText);
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is updated before the view check, so the text is kept for the bundle even
        // without a title view.
        this.statusText = trackTitle;

        if (this.trackTitleView == null)
            this.trackTitleView = (TextView)findViewById(R.id.track_title);

        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(trackTitle);
        }
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Pending state clears at once; the dialog work is posted to the handler so it runs on the
        // UI thread whichever thread calls this.
        this.pendingTask = null;
        this.pendingItem = null;
        if ( this.handler != null )
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    String desc;
                    // Closes the progress dialog before the result dialog opens.
                    Radio173881.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackInfo2.empty() is compared by identity. Only real fetched info adds
                    // the stream status and listener lines.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A non-empty fetched song title goes under the title after two line
                        // separators. Example: title "X" with song title "Y" becomes "X", a blank
                        // line, then "Y".
                        if (info.getSongTitle().length() > 0)
                            Radio173881.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            Radio173881.this.trackInfoTitle = item.title;
                        // A status of 0 is shown as offline, and any other value as online.
                        boolean available = (info.status != 0);
                        String message = getString(available ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        desc = message + lineSeparator;
                        // Each metadata line ends with the platform line separator except the
                        // final bitrate line; listener counts and bitrate are format arguments of
                        // the string resources.
                        desc = desc + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                        desc = desc + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        desc = desc + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        desc += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        Radio173881.this.trackInfoTitle = item.title;
                        desc = "";
                    }
                    // Stream details fill the shoutcast section; artist, album and year are set
                    // empty so their sections hide, and scroll starts at the top.
                    Radio173881.this.trackInfoShoutcast = desc;
                    Radio173881.this.trackInfoArtist = "";
                    Radio173881.this.trackInfoAlbum = "";
                    Radio173881.this.trackInfoYear = "";
                    Radio173881.this.trackInfoDescription = item.description;
                    Radio173881.this.trackInfoScrollY = 0;
                    Radio173881.this.showingTrackInfo = true;
                    Radio173881.this.showDialog(DIALOG_TRACK_INFO);
                    Radio173881.this.isNewTrackHtml(item.uri);
                }
            });
        }

    }

    private static boolean isStoredFile(Radio173881 activity, String filename)
    {
        // True only with a bound cache service, a non-empty name, and an existing file at the path
        // the service gives for that name.
        return activity.cacheService != null && filename != null && filename.length() > 0
                && new File(activity.cacheService.getItemPath(filename)).exists();
    }
    //endregion

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses its group id as the action code and the row position as item id, both
        // read back in onContextItemSelected; only valid rows get a menu.
        if (this.playlist != null)
        {
            if ( this.playlist.isValidIndex(position) )
            {
                AudioItem item = this.playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires a device with telephony.
                if (this.ringtoneEnabled && hasTelephony())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item id -1 carries no row, so the superclass handles it.
        int contextId = item.getItemId();
        if (contextId == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Groups 1 to 4 and 6 come from onCreateItemContextMenu; groups 11 to 19 reach the inner
        // switch, and any other group goes to the superclass.
        switch (groupId)
        {
            default:
                switch (groupId)
                {
                    default:
                        return super.onContextItemSelected(item);
                    case 11:
                    {
                        // Group 11 downloads a downloadable, non-live track and plays it
                        // afterwards: it prepares a PendingIntent for AudioService's PLAY action
                        // with row, playlist id, manager prefix and title, plus a nested
                        // PendingIntent that reloads the playlist. The bound cache service
                        // receives it directly, otherwise a DOWNLOAD intent with AUTOPLAY true
                        // carries it.
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(contextId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // Separate request codes from RequestCodes.next keep the two
                                // PendingIntents distinct.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra(EXTRA_TRACK_INDEX, contextId);
                                playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                                if (currentPlaylist != null)
                                    playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", currentPlaylist.id);
                                playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX", Radio173881_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                    playIntent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", title);
                                Intent loadIntent = Radio173881_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingPlay != null)
                                {
                                    if (this.cacheService != null)
                                    {
                                        this.cacheService.download(audioItem.uri, false, true, pendingPlay);
                                    }
                                    else
                                    {
                                        Intent cacheIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", pendingPlay);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        return true;
                    }
                    // Groups 14 and 15 both start the row.
                    case 14:
                    case 15:
                        playTrack(contextId);
                        String eventText = getEventName();
                        String activityText = getActivityTitleForAnalytics();
                        return true;
                    case 12:
                        // Group 12 queues a download of a downloadable, non-live track, directly
                        // on the bound service or through a DOWNLOAD intent with AUTOPLAY false.
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(contextId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (this.cacheService != null)
                                {
                                    this.cacheService.requestDownload(audioItem.uri);
                                    return true;
                                }
                                Intent cacheIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                                return true;
                            }
                            return true;
                        }
                        return true;
                    case 13:
                        // Group 13 cancels a download and needs a bound cache service.
                        if (!(this.playlist == null || this.cacheService == null))
                        {
                            AudioItem itemRes5 = this.playlist.getItem(contextId);
                            if (itemRes5 != null)
                            {
                                this.cacheService.cancelDownload(itemRes5.uri);
                                return true;
                            }
                            return true;
                        }
                        return true;
                    case 16:
                        // Groups 16 and 17 pause or stop only when the row is the current track of
                        // the list the service is playing.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(contextId))
                        {
                            this.audioService.playerType = 3;
                            this.audioService.setPaused(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        return true;
                    case 17:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(contextId))
                        {
                            this.audioService.playerType = 3;
                            this.audioService.setPaused(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        return true;
                    case 18:
                        // Group 18 resets progress to 0: on the playing row it also resets the
                        // player, otherwise only the cache service's stored progress changes, when
                        // one is bound.
                        if (this.audioService != null && this.playlist != null)
                        {
                            boolean changed = false;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(contextId))
                            {
                                this.audioService.playerType = 3;
                                this.audioService.setPaused(false);
                                this.audioService.reset();
                                if (this.cacheService != null)
                                {
                                    this.cacheService.setItemProgress(this.playlist.getItemKey(contextId), 0);
                                }
                                changed = true;
                            }
                            else if (this.cacheService != null)
                            {
                                this.cacheService.setItemProgress(this.playlist.getItemKey(contextId), 0);
                                changed = true;
                            }
                            if (changed)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    case 19:
                        // Group 19 deletes the cached copy, directly on the bound service or
                        // through a DELETE intent.
                        if (this.playlist != null)
                        {
                            AudioItem itemRes3 = this.playlist.getItem(contextId);
                            if (itemRes3 != null)
                            {
                                if (this.cacheService != null)
                                {
                                    this.cacheService.deleteCached(itemRes3.uri);
                                    return true;
                                }
                                Intent delIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", itemRes3.uri);
                                startService(delIntent);
                                return true;
                            }
                            return true;
                        }
                        return true;
                }
            case 1:
            {
                // Groups 1 to 3 pass their own number as the type code: with write-settings
                // allowed the storage permission check runs next, otherwise the settings screen is
                // requested first.
                if (this.ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, contextId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, contextId);
                    }
                }
                return true;
            }
            case 2:
                if (this.notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, contextId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, contextId);
                    }
                }
                return true;
            case 3:
                if (this.alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, contextId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, contextId);
                    }
                }
                return true;
            case 4:
                // Group 4 shares the row's text from buildNowPlayingText, falling back to the
                // station name when that text is empty.
                if (this.shareEnabled)
                {
                    Intent shareIntent = null;

                    String text = "";
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(contextId);
                        if (audioItem != null)
                        {
                            text = buildNowPlayingText( audioItem );

                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                        startActivity(shareIntent);
                }
                return true;
            case 6:
                // Group 6 stores the item and shows the progress dialog, whose onPrepareDialog
                // starts the lookup.
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(contextId);
                    if (audioItem != null)
                    {
                        this.pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                        break;
                    }
                }
                return true;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        boolean mustDisplayBadge = false;
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, share always shows as an action with its icon; otherwise the item is
        // removed from the menu.
        if ( this.shareMenuEnabled )
        {
            final int actionId = R.id.share;
            MenuItem item = menu.findItem(actionId);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int id = R.drawable.ic_share_black_24dp;
                    item.setIcon(id);
                }
            }
        }
        else
        {
            final int actionId = R.id.share;
            menu.removeItem(actionId);
        }
        // refreshItem is kept only when a refresh action is needed, and a progress request stored
        // earlier is replayed now that the item exists.
        if (this.needRefreshAction)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // mustDisplayBadge is false when the menu is handed to the superclass overload.
        return super.onCreateOptionsMenu(menuInflater, menu, mustDisplayBadge);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch(item.getItemId())
        {
            default:
                handled = false;
                break;
            case R.id.share:
                String text = "";
                // Sharing prefers the service's now-playing text plus the current item's uri, then
                // the playlist's current item, then the station name.
                if (this.audioService != null && this.audioService.isActive())
                {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The no_track text is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals( this.getString(R.string.no_track) ) )
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.hasUrl()) {
                            if (text.length() > 0)
                                text = text + " ";
                            text = text + item2.uri;
                        }
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    AudioItem item2 = this.playlist.getCurrentItem();
                    text = buildNowPlayingText(item2);
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Shuffle items report unhandled so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                // Repeat items count as handled only when a playlist exists; otherwise the
                // superclass receives them.
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // Saving the scroll first lets the rebuilt list return to the same row.
                saveListPosition();
                expandPlaylist();
                String eventText = getEventName();
                String activityText = getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                handled = true;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }
}
