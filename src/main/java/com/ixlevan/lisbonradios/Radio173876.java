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
 * The class is its own click listener for the footer buttons, and it receives item clicks and
 * context menu requests from PlaylistAdapter, which refreshPlaylistView constructs with this
 * activity as every listener argument.
 */
public class Radio173876 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{


    //--- NESTED CLASSES ------------------------------------------------------

    // sincroniza o estado do cache com os itens da playlist
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Every read in doInBackground and onPostExecute goes through this reference to the
         * activity: its playlist, its two service references and its recycler view.
         */
        Radio173876 activity;

        /**
         * Walks every playlist item on a background thread and reconciles what the cache service
         * records with what exists on disk, asks for downloads of queued items and copies the
         * audio service's state onto the current item. The result is true when any cache record
         * was changed, which tells onPostExecute to redraw the list; it is false when nothing
         * changed or the playlist or cache service is missing.
         */
        @Override
        protected final Boolean doInBackground(Void... args) {
            Playlist currentPlaylist = activity.playlist;
            boolean needsRefresh = false;
            // Both the playlist and the cache service are needed; without either, no item is
            // looked at and false is returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and download availability are read once before the loop, so every item
                // in one pass is judged against the same answers.
                final boolean cacheReadable = NetworkUtils.isStorageReady();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service is on another playlist, currentItem is AudioItem.empty()
                    // and every isSameAs test below is made against it; the later checks on
                    // thisPlaylist keep this playlist's items from being treated as current in
                    // that case.
                    final boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the pass between items instead of after the whole list.
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only URIs the cache service tracks have a CacheItem; untracked items
                            // skip all cache reconciliation but can still be stamped by the
                            // current-item block further down.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An item flagged as cached loses the flag when storage is not
                                // ready or its file is gone. Example: the cached file was deleted,
                                // so cachedFileExists returns false, setItemFlag clears the flag
                                // and needsRefresh becomes true.
                                if (cacheItem.cached) {
                                    if (!(cacheReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An item in the DOWNLOADED state without the cached flag gets
                                    // the flag when its file is readable and is otherwise set back
                                    // to NONE; either way the list is redrawn.
                                    if (cacheReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }

                                // The state is taken from the CacheItem fetched at the start of
                                // this item, before the setItemFlag and setItemState calls above.
                                final CacheItem.CacheState itemState = cacheItem.state;
                                // A QUEUED item is sent for download only when downloads are
                                // allowed and it is a downloadable file rather than a live stream;
                                // when downloads are not allowed the else branch is tried instead,
                                // and that branch does not match QUEUED, so the item stays queued.
                                if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) &&
                                        (!thisPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item of this playlist is left over from earlier
                                    // playback, so it is set to STOPPED and the list redrawn.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }

                            // The service's current item is stamped STREAMING, PLAYING or PAUSED
                            // to match the service; when the service is stopped this block changes
                            // nothing and the record keeps its earlier state.
                            if (thisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needsRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the cached flag and DOWNLOADED
                    // reconciliation runs; playback states and queued downloads are left as they
                    // are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return needsRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean needsRefresh) {
            // Runs on the UI thread after the pass; a cancelled task, a pass with no changes or a
            // missing recycler view leaves the list as it is.
            if (!this.isCancelled() && needsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    // BroadcastReceiver para o serviço de cache
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // BroadcastReceiver para as alterações de estado da reprodução
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the player service's local broadcasts for state, position, now playing text
            // and errors, updating the footer controls and, after a state change, redrawing the
            // list so rows can show the new state.
            String action = intent.getAction();
            // Every broadcast, errors and position updates included, is dropped while no service
            // is bound or the service is not playing this activity's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant exactly; Enum.valueOf throws
                // for any other string, a null one included.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // começar a contar para cima
                    case Preparing:
                        // A track being prepared shows the service's now playing text, the pause
                        // button, a steady clock and a zeroed seek bar and time.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // progress bar movida para zero
                    case Stopped:
                        resetProgress();
                        // esconde o botão de pausa, mas mostra o play
                        updatePlayPauseButtons(false);
                        // para o blinker
                        stopBlinking();
                        // A stopped player blanks the title unless it currently shows the no_track
                        // text, so that message stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // define a barra seek progress e o texto para a posição atual
                    case Playing:
                        // updatePlaybackUi also posts progressUpdater, which moves the seek bar
                        // once a second while the service plays.
                        updatePlaybackUi();
                        // esconde ícone play, mostra pause
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // mantém o progresso e o tempo atual, mas mostra o botão de reproduzir
                    case Paused:
                        // A paused player keeps its position on screen, shows the play button and
                        // makes the clock blink until a Preparing, Stopped or Playing state calls
                        // stopBlinking.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // nenhuma ação
                    default:
                        break;
                }
                // notifica o adaptador que os dados da lista foram alterados
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // With no adapter set yet there is no list to redraw, so the handler returns here.
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
            } else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and is shown both as seek bar progress and,
                    // through TimeFormatter, as clock text.
                    final int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // Once onStop has cleared the seekBar field, only the clock text follows the
                    // position.
                    final int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string; a non-empty text that arrives
                // while the service is stopped becomes an empty title, matching what the Stopped
                // case sets, unless no_track is what is currently shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action)) {
                // Desnecessário
            } else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action)) {
                // An error broadcast without a message leaves the title unchanged.
                final String errorMsg = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // Recebe os broadcasts do serviço de ringtone
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Recebe os broadcasts do gerenciador de playlist
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Reacts to Radio173876_PlaylistManager results: a loaded or expanded playlist
            // replaces the field and goes to the service, a failed load starts an expansion, and
            // an expansion error stops the refresh animation.
            String action = intent.getAction();
            boolean athisPlaylist;

            if ("com.ixlevan.lisbonradios.Radio173876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // verifica se a playlist sendo reproduzida é a mesma
                athisPlaylist = false;
                // The check uses the playlist field before it is replaced, so it asks whether the
                // service was playing the playlist being swapped out; a service holding no
                // playlist also counts as a match.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        athisPlaylist = true;
                    }
                }

                // copia a informação de estado para a playlist nova
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Shuffle comes from getPlaylistMode, so a saved preference wins, while repeat is
                // reset to OFF for every newly loaded playlist.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands over its result through a static holder; null means there is
                // nothing to apply, and the rest of this branch is skipped.
                Playlist newPlaylist = Radio173876_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Atualizar o serviço com a nova playlist
                    syncServicePlaylist(playlist);

                    // atualiza a view usando a nova playlist
                    refreshPlaylistView();

                    // salva a playlist para um armazenamento permanente
                    savePlaylist();

                    // se reproduzindo esta mesma playlist, altera a referência para a nova
                    if (athisPlaylist) {
                        // Set again after syncServicePlaylist, so a service that was playing the
                        // old playlist now holds this exact object and shares its current index
                        // with the activity.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // mostra a playlist no estado atual
                    updatePlaybackUi();
                    // Se o serviço de áudio estiver em um estado pausado, inicia o blinker
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Only a paused service that is playing this playlist restarts the clock
                        // blinker.
                        startBlinking();
                    }
                }
            } else if ("com.ixlevan.lisbonradios.Radio173876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not supply a stored playlist, so the playlist is rebuilt from
                // the resource arrays; expandPlaylist also starts the refresh animation.
                expandPlaylist();
            } else if ("com.ixlevan.lisbonradios.Radio173876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Define se é a mesma playlist que está a reproduzir
                athisPlaylist = false;
                // Same check as for a loaded playlist, made before the field is replaced.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        athisPlaylist = true;
                    }
                }

                // Copia do estado da playlist para a nova gerada
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio173876_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Atualiza o serviço com a playlist
                    syncServicePlaylist(playlist);
                    // atualizar a view usando a playlist recém criada
                    refreshPlaylistView();
                    // o save para o armazenamento é feito no método onStop
                    // se estiver rodando a nova playlist, atualiza para a nova
                    if (athisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                //parar de atualizar a barra
                stopRefreshAnimation();
            } else if ("com.ixlevan.lisbonradios.Radio173876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.lisbonradios.Radio173876.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the STATUS extra matters for errors; without it the broadcast is ignored.
                final String statusAsString = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
                if (statusAsString == null) {
                    return;
                }
                // The STATUS extra must name a PlaylistStatus constant exactly, or valueOf throws.
                PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);
                // Only ERROR_EXPANDING has an action; any other status passes through the switch
                // without effect.
                switch (status) {
                    case ERROR_EXPANDING:
                        // cancel refresh animation
                        stopRefreshAnimation();
                        break;
                }
            }
        }
    }



    //--- CONSTANTS -----------------------------------------------------------

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog and onCreateDialog; the progress dialog's cancel listener removes
     * it with the literal 3, so that call and this constant must stay equal.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * These request codes also serve as the ringtone type passed through
     * requestStoragePermissionFor and onRequestPermissionsResult, where ringtone maps to
     * SetRingtoneService type 1, notification to 2 and alarm to 4.
     */
    private static final int RINGTONE_FILE_PERMISSION = 1;
    private static final int NOTIFICATION_FILE_PERMISSION = 2;
    private static final int ALARM_FILE_PERMISSION = 3;

    /**
     * A context menu entry's group id picks the action in onContextItemSelected, and its item id
     * carries the playlist position the menu was opened on.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_INFO = 6;



    //--- VARIABLES -----------------------------------------------------------

    // View com informação da faixa
    private View trackInfoView;

    // Configurando o índice de rolagem da janela atual para informações
    int trackInfoScrollY;

    // informações da faixa
    String trackInfoTitle;
    /**
     * The track info strings, title included, hold what the info dialog shows: showTrackInfo fills
     * them, onPrepareDialog reads them, and onSaveInstanceState with onCreate carries them across
     * recreation so an open dialog can be rebuilt with the same text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // informação da faixa pendente
    AudioItem pendingItem;

    // tarefa consulta info
    TrackInfoTask infoTask;



    //--- FIELDS --------------------------------------------------------------

    // para evitar tentar atualizar a mesma página impossível para extrair informação
    volatile String lastBadHtml;

    /**
     * Lower-cases the type name and appends the suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True when the resource arrays call for expansion by the manager service; it decides in
     * onCreate whether the playlist is built in place or loaded, in onStop whether to save, and in
     * onRestart whether to reload. It is kept in instance state.
     */
    private boolean playlistExpandable;

    /**
     * Set on a fresh start that did not come from the notification; onServiceConnected and
     * refreshPlaylistView clear it once they have both a playlist and the service, so the first
     * track is started at most once per creation.
     */
    private boolean autoPlayOnStart;

    private boolean retainingInstance;

    /**
     * Static helper from the superclass that isParentReachable asks.
     */
    private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and set back to null when the item is
     * removed; the refresh animation methods act on it only when present.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
     * start it later; it also survives recreation through instance state.
     */
    private boolean progressPending;

    /**
     * Whether the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; its OK button and its cancel listener clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The playlist on screen. onServiceConnected may swap it for the service's own object and the
     * manager receiver for a newly loaded one, so code should read the field each time rather than
     * keep a copy.
     */
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored.
     */
    private String statusText;

    /**
     * Set when the player service connects and cleared only in onDestroy, so after onStop it still
     * points at the last bound service.
     */
    private AudioService audioService;

    /**
     * Null until the cache service connection is made; code that can work without it starts
     * AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Tracks the cache service connection and is cleared when it disconnects.
     */
    private boolean cacheBound;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheTask;

    /**
     * Nulled in onStop; resetProgress looks it up again, while the other paths skip the seek bar
     * while it is null.
     */
    private SeekBar seekBar;

    /**
     * Found lazily by setCurrentTimeText and shared with the blinker and progressUpdater.
     */
    private TextView currentTimeView;

    // Faixa de reproduzir
    private TextView trackTitleView;

    /**
     * Play and pause take turns being visible, as set by updatePlayPauseButtons.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * -1 means unset; onCreate fills it from StationNames, and both share actions fall back to its
     * station name when no track text is available.
     */
    int streamId = -1;

    private int toolbarColor;

    /**
     * -1 means no pending request. Holds the permission request code of a ringtone, notification
     * or alarm request while the settings screen or a permission dialog is open.
     */
    private int pendingRingtoneType = -1;

    /**
     * Playlist position for the pending sound request, -1 when none; both pending fields are reset
     * together whenever the flow ends or is cancelled.
     */
    private int pendingItemIndex = -1;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Color for the play, pause and stop icons, the title and the clock; applyToolbarColors
     * replaces it from the toolbar theme or the swatch.
     */
    private int accentColor = -536870913;

    private int secondaryColor = -536870913;

    /**
     * Together with serviceStarting, keeps onStart from binding twice; onStop resets both when it
     * unbinds.
     */
    private boolean serviceBound = false;

    /**
     * True from the bind call until onStop, so a bind already under way is not requested again.
     */
    private boolean serviceStarting = false;

    /**
     * The three sound flags gate both the context menu entries and their handling in
     * onContextItemSelected; all three start false here.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationSoundAllowed = false;

    private boolean alarmSoundAllowed = false;

    /**
     * Gates the share entry in the item context menu and its handling.
     */
    private boolean shareAllowed = true;

    /**
     * When true the share item is shown as an always-visible action icon; otherwise it is removed
     * from the options menu.
     */
    private boolean shareAsAction = true;

    /**
     * Phase of the clock blinker, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;

    // Uso compartilhado de UI Thread
    private final Handler handler = new Handler();

    // Rotação original da tela inicial
    private int displayRotation = -1;

    // Faixa a reproduzir automaticamente, vinda do Intent
    private int autoPlayTrack = -1;

    // Gerencia a conexão com o serviço de AudioService
    private ServiceConnection playerConnection = new ServiceConnection() {

        // The binder is a ServiceBinder whose serviceReference yields the AudioService; after
        // connecting, the UI is refreshed, the service and the activity are given one shared
        // playlist where possible, and any pending auto play is started.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // Se o serviço está em pausa, mas ainda contém a playlist atual, inicializar blinker
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Atualiza o serviço com a playlist atual ou reconstrói o estado
            if (playlist != null && audioService != null) {
                // Three cases: a service with no or an empty playlist takes this one; a service
                // with the same playlist keeps its own object, which the activity and the adapter
                // adopt so both see one current index; a service playing another playlist is left
                // alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Serviço de áudio recebe esta playlist pela primeira vez
                    // ou foi reiniciado.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // usa a playlist do serviço se for a mesma
                    playlist = servicePlaylist;
                    // Especifica o contexto de playback para este objeto
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                    // Atualiza a playlist
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto play may start only when the service is stopped or paused on a different
                // playlist. Example: paused on this very playlist, canAutoPlay is false, so the
                // paused track is not restarted from the top.
                final boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A track index from the launching intent wins over autoPlayOnStart, and both are
                // cleared so neither fires again on a later reconnection.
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
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Once connected, the cache service is switched to audio_cache.dat and then given the name
        // of this activity's own cache file to merge and delete; both calls run on each
        // connection.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio173876_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The pending cache task is dropped along with the connection.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    // Blinker
    private BlinkController blinker = new BlinkController(new Runnable() {

        // Each run flips the clock between visible and invisible. Example: with blinkVisible false
        // the clock is hidden and the flag becomes true, so the next run shows it again. Nothing
        // happens while the clock view is missing.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Clocks
    private Runnable progressUpdater = new Runnable() {
        // Shows the service's position on the seek bar and clock and posts itself again 1000 ms
        // later while the service is playing; once playback stops or pauses the chain ends, and
        // updatePlaybackUi starts a new one.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int progress = audioService.getPosition();
                    // A position of -1 means the service has none, so the clock reads 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(this, 1000L);
                } else {
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };


    @Override
    protected void setContentView() {
        // Supplies audio_main as this activity's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the views, restores saved state, reads the auto play extras from the intent and
        // gets the playlist by building it or by asking the manager service; the player service is
        // bound later, in onStart.
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers and before any broadcast work.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // initializing title
        setToolbarTitle(R.string.Radio173876_activity_title);

        // permite esconder a barra reprodução se esta for vazia
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout; setInflatedId(NO_ID) lets the
        // inflated view keep the id from its own layout instead of taking one from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // configuração inicial
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        // Listeners are attached only to footer buttons that exist in the inflated layout.
        if(playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton =  (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // initializing recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that item changes do not change its own size.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // iniciando identificador de stream
        if (streamId == -1) streamId = StationNames.getDefaultId(this);

        // recuperando estado das informações da faixa atual
        if (savedInstanceState != null) {
            // Keys read here must match those written in onSaveInstanceState exactly, including
            // the LastBad7Html spelling.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // iniciando status
            statusText = savedInstanceState.getString("StatusText");
            // The restored text is pushed into the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // recuperando Intent
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is taken only on a fresh start; after recreation it is -1, so the same
            // track is not started again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Inicia a reprodução se não estiver vindo da notificação
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // continua a playlist que está em execução
        if (!Radio173876_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists come from the manager service; others are built here
            // synchronously from the same resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio173876_track_types, R.array.Radio173876_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored info dialog or pending info request passes a max age of 0; otherwise
                // the max age is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms.
                // PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast that follows.
                loadPlaylist(showingTrackInfo || pendingItem != null ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Path, modes and id match those set in expandPlaylist, so both routes produce the
                // same kind of playlist; this route adds the tracks directly.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173876/" + "radio_playlist" + "_6";
                expander = expander.addTracks(this,
                        R.array.Radio173876_track_files,
                        R.array.Radio173876_track_titles,
                        R.array.Radio173876_track_descriptions,
                        R.array.Radio173876_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // Definir a tag da playlist para o gerenciador
                expander.id = getClass().getName();
                // refreshPlaylistView then sets the adapter and may start auto play if the service
                // is already bound.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, so no new request is made and its
            // broadcast supplies the playlist. The flags are recomputed only on a fresh start,
            // since a recreated activity restored them from its bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio173876_track_types, R.array.Radio173876_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio173876_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // iniciando controle de volume para musicas
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // iniciando anuncios
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // obtendo a rotação do Display
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // iniciando os controles com cores padrão até as cores alvo serem definidas
        applyToolbarColors(-1);

    }

    @Override
    public void onStart() {
        // Starts and binds the player service unless it is bound or a bind is under way, and
        // registers each of the three local receivers whose field is null.
        super.onStart();

        // lê o valor da preferencia da stream
        streamMode = PodcastPreferences.getPlayerType(this);

        // inicia e liga ao serviço
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The bind intent carries the START action and PLAYER_TYPE 3; BIND_AUTO_CREATE creates
            // the service when it is not running.
            Intent intent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // register audio service receiver
        if (audioServiceReceiver == null) {
            // The actions listed must match those compared in AudioServiceReceiver.onReceive; an
            // action missing here is not delivered to the receiver.
            IntentFilter filter =
                    new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // registra o set ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // registra o playlist manager receiver
        if (playlistManagerReceiver == null) {
            // Lists every action compared in PlaylistManagerReceiver.onReceive.
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.lisbonradios.Radio173876.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173876.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173876.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService can still hold the reference from before onStop, so the controls may show
        // its state before the new connection arrives.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The list position and playback state are stored on every pause, so restoreListScroll
        // finds the row however the activity comes back.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // salva a playlist no armazenamento permanente
        if (playlistExpandable && !Radio173876_PlaylistManager.isSavingOrExpanding(this)) {
            // A save is skipped while the manager is already saving or expanding.
            savePlaylist();
        }

        // cancel cache sync
        if (cacheSyncTask != null) {
            // The background pass checks isCancelled between items, so it stops early, and
            // onPostExecute will not redraw the list.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // fecha o audio service
        if (serviceBound) {
            // serviceStarting is cleared with serviceBound so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // remove audio service receiver
        if (audioServiceReceiver != null) {
            // Each receiver field is nulled after unregistering so onStart registers a fresh one.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // remove set ringtone receiver
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // remove playlist manager receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Reseta ambas as views
        trackTitleView = null;
        // Nulling trackTitleView makes the next updatePlaybackUi push the service's now playing
        // text again, since it sets the title only while that field is null; resetProgress finds
        // the seek bar again.
        seekBar = null;

        // para a animação de atualização
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled and dropped before the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called while the activity is recreated for a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // guarda o item cuja informação está sendo obtida
        if (pendingItem != null) {
            // A non-null pending item survives recreation, and onCreate then passes a max age of 0
            // when it loads the playlist.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise no
        // TrackInfoScrollY is saved and onCreate restores 0.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onRestart() {
        // Runs when a stopped activity comes back; for expandable playlists it repeats what the
        // manager last finished: an expansion is done again, a saved playlist is loaded with a
        // one-day max age, and any other status starts nothing.
        super.onRestart();

        // início de quaisquer operações em segundo plano que a playlist precise
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Radio173876_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(final int leftoverSwatch, final int availableSwatch) {
        // A swatch of -1 means none: a leftover -1 keeps the controls' background, and an
        // available -1 makes applyToolbarColors use the toolbar theme's text color.
        if (leftoverSwatch != -1) {
            toolbarColor = leftoverSwatch;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) linearLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(availableSwatch);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173876_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again into the same container when the superclass reports a delayed
        // ad load.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, then keeps or removes the share and refresh items according
        // to shareAsAction and needRefreshAction.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // mostra o compartilhamento como action button
        if (shareAsAction) {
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

        // Atualiza a action correta dependendo se a playlist ainda está expansível
        if (needRefreshAction) {
            // The refresh item is kept only when needRefreshAction is set; an animation requested
            // before the menu existed is started now that the item can be found.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case sets handled; when it stays false the item also goes to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            // Sends the service's stop action; with no service bound the item still counts as
            // handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;break;
            case R.id.share:
                // Share text is built in order from the active service's now playing text and item
                // uri, else the playlist's current item, else the station name. Example: an active
                // service with now playing text "T" and a current item with a url gives the
                // listening_to string for "T", then a space, then the item's uri.
                String nowPlaying = "";
                if (audioService != null && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(item2);
                }
                // Empty text falls back to listening_to with the station name for streamId.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, streamId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            // Shuffle choices leave handled false, so super.onOptionsItemSelected also runs for
            // them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null); handled = false; break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null); handled = false; break;
            // Repeat choices count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shows the no_current_track message whatever the playlist state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true; break;
            // Saves the list position first, so when the expanded playlist is drawn,
            // refreshPlaylistView scrolls back to it.
            case R.id.refresh:
                // Salva a posição da lista
                saveListState();
                // expande a playlist em segundo plano
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // volta da tela de permissão de alterar as configurações
        if (requestCode == 50) {
            // The return from the write-settings screen carries no usable result, so
            // canWriteSettings is asked again; when granted, the remembered sound request moves on
            // to the storage permission step.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionFor(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                // se não possui permissão, finaliza
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Request codes are the ringtone type constants used by requestStoragePermissionFor,
        // mapped here to SetRingtoneService types 1, 2 and 4. An empty grantResults array, as for
        // an interrupted request, sets nothing.
        switch (requestCode) {
            case RINGTONE_FILE_PERMISSION: {
                // Se a permissão foi concedida, define o ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, 1);
                }
            } break;
            case NOTIFICATION_FILE_PERMISSION: {
                // Se a permissão foi concedida, define o som de notificação
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, 2);
                }
            } break;
            case ALARM_FILE_PERMISSION: {
                // Se a permissão foi concedida, define o som de alarme
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, 4);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        // fim do fluxo de download
        pendingRingtoneType = -1;
        // The pending request is cleared after every result, including codes handed to the
        // superclass.
        pendingItemIndex = -1;
    }



    // Captura de cliques dos botões do rodapé
    @Override
    public void onClick(View view) {
        // Play, pause and stop send intents to the bound service; previous and next go to the
        // service only while it plays this playlist; the shuffle and repeat indicators step
        // through their modes.
        if (view == null) return;
          switch (view.getId()) {
              // ícone play
              case R.id.play: {
                  if (audioService != null) {
                      // Play hands this playlist to the service first, so the play action runs on
                      // it even if another playlist was loaded; the track index is the playlist's
                      // current index, or 0 without a playlist.
                      audioService.setPlaylist(playlist);
                      audioService.playerType = 3;
                      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                      intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                      intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                      startService(intent);
                      getAnalyticsEventName();
                      getActivityTitleForAnalytics();
                  }
              } break;
              // ícone pause
              case R.id.pause: {
                  if (audioService != null) {
                      startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                  }
              } break;
              // ícone stop
              case R.id.stop: {
                  if (audioService != null) {
                      startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                  }
              } break;
              case R.id.prev: {
                  // When the service is absent or on another playlist, only the local selection
                  // moves back and the list redraws; no playback starts.
                  if (isPlayingThisPlaylist()) {
                      startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                  } else if (playlist == null) {
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  } else {
                      playlist.previous();
                      RecyclerView recyclerView = this.recyclerView;
                      RecyclerView.Adapter adapter = recyclerView.getAdapter();
                      if (adapter != null) {
                          adapter.notifyDataSetChanged();
                      }
                  }
              } break;
              case R.id.next: {
                  if (isPlayingThisPlaylist()) {
                      startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                  } else if (playlist == null) {
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  } else {
                      playlist.next(Playlist.AdvanceReason.MANUAL);
                      RecyclerView recyclerView = this.recyclerView;
                      RecyclerView.Adapter adapter = recyclerView.getAdapter();
                      if (adapter != null) {
                          adapter.notifyDataSetChanged();
                      }
                  }
              } break;
              case R.id.indicator_shuffle: {
                  // Switches between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                  // becomes SEQUENTIAL.
                  if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                  } else {
                      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                  }
              } break;
              case R.id.indicator_repeat: {
                  // Steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                  // mode counts as OFF, so a tap sets ONE_TRACK on the service and in the
                  // preferences.
                  switch(playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                      case OFF: {
                          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                      } break;
                      case ONE_TRACK: {
                          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                      } break;
                      case ALL_TRACKS: {
                          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                      } break;
                  }
              } break;
        }
    }

    // Programar a reprodução da faixa na playlist
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; playTrack sets the selection and asks the service to
        // play when one is bound.
        if (position < 0) return;
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
    }

    // Criar um menu de contexto para o item
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Entries are added only for a valid position, and every entry's item id is that position,
        // which onContextItemSelected reads back. A null item gets the generic menu title and no
        // info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Mostrar a faixa de informação na parte superior do menu de contexto
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXT_MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Definir como ringtone não está disponível no dispositivo wifi only
            if (ringtoneAllowed && isNonPhoneDevice()) {
                contextMenu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                contextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                contextMenu.add(CONTEXT_MENU_GROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    // Responder a seleção do menu de contexto do item
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id of the chosen entry with the item id as the playlist
        // position; every handled group returns true even when its flag turned the action off, and
        // unknown groups go to the superclass.
        Intent intent;
        int index;
        AudioItem audioItem;
        // The item id is the playlist position given to contextMenu.add in onCreateItemContextMenu. An
        // id of -1 is passed to the superclass.
        index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    // A sound request needs the write-settings grant first; with it held the
                    // request goes on to the storage permission, otherwise the user is asked to
                    // open the settings screen.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(RINGTONE_FILE_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_FILE_PERMISSION, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(NOTIFICATION_FILE_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_FILE_PERMISSION, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(ALARM_FILE_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_FILE_PERMISSION, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        // intent stays null when the playlist or item is missing, so only an error
                        // toast appears.
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = formatNowPlaying(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, streamId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

                case CONTEXT_MENU_GROUP_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The chosen item waits in pendingItem; onPrepareDialog for the
                            // progress dialog starts the info lookup for it.
                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                // baixa o item para o cache e reproduz em seguida
                case 11:
                    // Downloads a downloadable, non-live item and plays it afterwards: the play
                    // intent carries the track index, playlist id, manager prefix, title and a
                    // PendingIntent that loads the saved playlist file.
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), because PendingIntents that differ only in
                            // extras would otherwise match an existing one and reuse its extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio173876_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", title);
                            }
                            // Uses the same playlist file name as loadPlaylist and savePlaylist.
                            Intent loadIntent = Radio173876_PlaylistManager.createLoadIntent(this,
                                    "Radio173876_playlist.json");
                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the service is started with a DOWNLOAD intent carrying
                                // the same uri and auto play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", playPendingIntent);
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
                    break;

                // baixa o item para o cache
                case 12:
                    // Download only: a bound cache service queues the request, otherwise the
                    // service is started with AUTOPLAY false.
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.requestDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both ids play the chosen track.
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop apply only when the chosen item is the service's current item
                    // of this playlist.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Resets the saved progress of the chosen item; for the item being played the
                    // service is reset as well. The list redraws only when something changed,
                    // which needs either that current item or a bound cache service.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setPaused(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // apaga o item do cache
                case 19:
                    // Deletes the cached copy, directly through a bound cache service or by
                    // starting it with a DELETE intent.
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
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
        return super.onContextItemSelected(item);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Creates the indeterminate progress dialog shown while track info loads; the info
            // dialog below is filled later by onPrepareDialog.
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and forgets the item; when no
                // task is running, removeDialog is not called.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            } break;

            case DIALOG_TRACK_INFO: {
                // trackInfoView is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing routes clear showingTrackInfo, so onPrepareDialog
                                // stops filling the view and the saved state records the dialog as
                                // closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    // Prepara os diálogos de informação da faixa
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Muda as informações sobre a faixa antes de mostrar o DIALOG_TRACK_INFO
        if (id == DIALOG_TRACK_INFO) {
            // Fields are filled only while showingTrackInfo is set and the view exists.
            if (!showingTrackInfo || trackInfoView==null) return;

            // Título
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // A null or empty title shows track_has_no_title instead.
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                titleTextView.setText(title);
            }

            // Artista
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section follows one pattern: heading, divider line and text are shown for a
            // non-empty value and all set GONE otherwise; album, year, stream statistics and
            // description repeat it below.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            // Álbum
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            // Year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            // Shoutcast
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            // Descrição
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // Rola para a última posição
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The saved scroll is restored only when a description is shown; posting lets
                    // the ScrollView lay out the new text before scrolling to trackInfoScrollY.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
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
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }

        // Inicia tarefas assíncronas antes de mostrar o diálogo DIALOG_TRACK_INFO_PROGRESS
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Starts the lookup that fits the item: stream info for live streams, asset tag info
            // for bundled assets and file tag info otherwise; infoTask keeps the task so the
            // progress dialog or onDestroy can cancel it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadHtml, or a null uri, is not fetched; the dialog opens
                    // at once with TrackInfo2.empty().
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, TrackInfo2.empty());
                    } else {
                        pendingItem = item;
                        // The stream task reports to a listener built with this activity and the
                        // item.
                        StreamInfoTask.TrackListener doneCallback = new Radio173876StreamInfoListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(doneCallback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                }

                else {
                    pendingItem = item;
                    InfoCallback doneCallback = new Radio173876TagInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(doneCallback);
                        infoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            // Asset uris are relative to the playlist folder. Example: folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty folder
                            // opens the uri as it is.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                uri = audioFolder + "/" + uri;
                            }
                            assetInfoTask.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            // When the asset cannot be opened the lookup is abandoned, and a
                            // failure runnable for this item is posted.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio173876AssetInfoFailedRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTaskInfo = new FileInfoTask(doneCallback);
                        infoTask = fileTaskInfo;
                        fileTaskInfo.execute(item.uri);
                    }
                }
            } else {
                // With no pending item a no-info runnable is posted instead.
                if (handler != null) {
                    handler.post(new Radio173876NoTrackInfoRunnable(this));
                }
            }
        }
    }

    // Formata as informações do titulo da música
    private String formatNowPlaying(AudioItem item) {
        // Builds "title (artist, album, year)" from the parts present, then a space and the uri
        // when the item has a url, and wraps the result in the listening_to string. Example: title
        // "T", artist "A", no album, year "Y" gives "T (A, Y)". Without a title only the uri is
        // used, and a null item gives an empty name.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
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
                nowPlaying = title;
            } else {
                String resourceName = item.uri;
                if (resourceName != null && resourceName.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    // Mostra a tela de informação
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Clears the running task and pending item at once, then posts the dialog work to the
        // handler, which runs it on the thread that created the activity.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcastInfo;
                    // Stream statistics are built only for a real result; null or the shared
                    // TrackInfo2.empty() instance, compared by identity, leaves them empty.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // The song title goes two line breaks below the item title, and each
                        // statistic goes on its own line.
                        String crlf = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += crlf + crlf + trackInfo.getSongTitle();
                        }
                        // A nonzero status reads as online, zero as offline.
                        shoutcastInfo = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += crlf + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcastInfo += crlf + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        shoutcastInfo += crlf + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        shoutcastInfo += crlf + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared because this path fills only title,
                    // statistics and description; the scroll position starts at the top.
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

    // Pede permissão de escrita no armazenamento externo, ou define o som se já concedida
    private void requestStoragePermissionFor(final int ringtoneType, final int itemIndex) {
        // Stores the request first so the permission callbacks can find it; with the permission
        // already held the sound is set at once and the request cleared, using the same type
        // mapping as onRequestPermissionsResult.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the permission is requested only after the user
            // confirms; declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio173876.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // The ringtone type is the request code, which onRequestPermissionsResult switches
                // on.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case RINGTONE_FILE_PERMISSION:
                    setAsRingtoneOrSound(itemIndex, 1); break;
                case NOTIFICATION_FILE_PERMISSION:
                    setAsRingtoneOrSound(itemIndex, 2); break;
                case ALARM_FILE_PERMISSION:
                    setAsRingtoneOrSound(itemIndex, 4); break;
            }
            // fim do fluxo de download
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    // Pede permissão para alterar as configurações do sistema antes de definir o som
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
        // Remembers the request, then asks the user before opening the system write-settings
        // screen; the return is handled in onActivityResult under request code 50.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

            showConfirmDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package in the uri must be this app's package for the
                                    // settings screen to open on it.
                                    intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
                                    startActivityForResult(intent, 50);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                        }
                    });


    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index, in preferences private to this activity; restoreListScroll
     * reads the row back.
     */
    void saveListState() {
        if (layoutManager != null) {

            // Define o primeiro item completamente visível
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // utiliza shared preferences para armazenar o estado
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // salva o estado da reprodução
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    void restoreListScroll() {
        // utiliza shared preferences para recuperar estado
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            // Row 0 is used when nothing was saved.
            final int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private SharedPreferences getPlaybackPreferences() {
        // Preference file holding the shuffle and repeat choices.
        return getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved preference wins; without one the mode comes from the playlist, then the
        // service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
        // throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlaybackPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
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

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        // escreve e salva configuração

        if (playlist != null) {
            // Sets the mode on both the local and the service playlist, which may be one object,
            // and stores it so getPlaylistMode returns it after a restart.
            playlist.shuffleMode = shuffleMode;
        }

        // define o modo de serviço

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // grava a preferência para o próximo launch

        SharedPreferences prefs = Radio173876.this.getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // atualiza o feedback
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // grava e salva a configuração

        if (audioService != null) {
            // The service gets the mode through its setter and the local playlist through its
            // field; the name is then stored under REPEAT_MODE.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Gravando a preferência para a configuração a ser usada na próxima inicialização
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // com feedback
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    // Mostra uma janela de confirmação

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener positiveListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons go to positiveListener, which tells them apart by its which argument;
        // cancelling the dialog calls cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }


    // Atualiza o icon do play baseado no estado da reprodução
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service holds this playlist. Example:
        // isPlaying true while the service plays another playlist still shows play. Missing
        // buttons are looked up again.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            if(showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            if(showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    // Verifica se o html que retorna a informação é um novo
    private boolean isNewHtml(final String url) {
        // True for a non-null uri other than lastBadHtml; a null uri counts as not new.
        return url != null && !url.equals(lastBadHtml);
    }

    // Verifica se o arquivo de um item do cache existe
    private boolean cachedFileExists(String fileName) {
        // A file counts as cached only with a bound cache service, a non-empty name and an
        // existing file at the path the service builds for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Atualiza a playlist do serviço mantendo a seleção da faixa atual
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service a new playlist while keeping the track it is on. If the service's
        // playlist is a different object and not the same playlist, the method returns without
        // handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // copia a seleção da playlist do serviço
                    int currentItemIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the service's
                    // current item; otherwise that item is looked up in the new playlist, first as
                    // an item and then by uri. Example: old index 3 no longer matches, the item
                    // sits at 5 in the new list, so 5 is selected.
                    if (currentItemIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(currentItemIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentItemIndex = newPlaylist.indexOf(currentItem);
                            if (currentItemIndex == -1) {
                                currentItemIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentItemIndex = -1;
                        }
                    }
                    // An index that is not valid in the new playlist, such as -1 for an absent
                    // item, leaves its selection as it was.
                    if (newPlaylist.isValidIndex(currentItemIndex)) {
                        newPlaylist.setCurrentIndex(currentItemIndex);
                    }
                }
                // atualiza o estado de reprodução na nova playlist
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist, held this same object or held a matching
            // playlist; the service then plays from newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Inicia o blinker do tempo atual
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // Para o blinker e deixa o tempo atual visível
    private void stopBlinking() {
        // The clock is forced visible after stopping so a blink does not leave it hidden; nothing
        // is done while the clock view is missing.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Volta a barra de progresso e o tempo atual para zero
    private void resetProgress() {
        // seekBar is looked up again when onStop has cleared it.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }


    // Mostra uma mensagem curta
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Muda as cores usadas pelos controles de reprodução de acordo com a toolbar
    private void applyToolbarColors(final int availableSwatch) {
        // -1 takes the text color of the toolbar theme, keeping the previous color when that theme
        // does not resolve; any other value is used as the color. Icons are tinted with SRC_IN,
        // which keeps their shape and replaces their color.
        if (availableSwatch == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
            }
        } else {
            accentColor = availableSwatch;
        }
        secondaryColor = accentColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), accentColor);
        }

        // Seleciona o botão de tocar
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Seleciona o botão pause
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Faixa de Título de texto
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        // Current time text view
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        // Icone Stop
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if(stopButton != null) stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);


    }


    // Define o item como ringtone, som de notificação ou de alarme
    private void setAsRingtoneOrSound(final int itemIndex, final int ringtoneType) {

        // Necessita do armazenamento externo montado
        if (!isExternalStorageMounted()) {
            // Type 1 is ringtone, 2 notification sound and 4 alarm sound. Checks run in order:
            // mounted storage, a playlist, a valid index, not a live stream, and for ringtones
            // isNonPhoneDevice must be true; each failure shows a toast and stops.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Obtém o item da playlist pelo índice
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {

                // Definir como ringtone não está disponível para a stream
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Definir como ringtone não está disponível em dispositivos wifi only
                if (!isNonPhoneDevice() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Iniciando o serviço de download
                Intent intent = new Intent(this, SetRingtoneService.class);
                // The service receives the item, the playlist folder and the type; the folder lets
                // it resolve asset items.
                intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder); // para assets
                intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // Gerencia o texto atual do tempo na view atual
    private void setCurrentTimeText(final String timeText) {
        // The clock view is looked up on first use and kept.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    // Requisitar o serviço de audio para reproduzir uma faixa específica da playlist atual
    private void playTrack(int position) {

        // Define a seleção na cópia da playlist
        if (playlist != null) playlist.setCurrentIndex(position);

        // Obtém o item e se há uma intent de serviço de audio inicia a reprodução
        final RecyclerView recyclerView;
        PlaylistAdapter adapter;
        recyclerView = this.recyclerView;
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter; with no adapter, no item or no service the selection
        // changes but nothing plays.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {

            // Atualiza a playlist do serviço de audio
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPaused(false);

            // Toca a track atual
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The intent carries only TRACK_INDEX; the playlist was handed over just above.
            intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", position);
            startService(intent);

            // Desiste do rastreamento antigo
            trackTitleView = null;

            // Liga ao serviço se ainda não estiver ligado
            if (!serviceBound) {
                // When not bound, the same play intent is used to bind, and onServiceConnected
                // refreshes the UI once connected.
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }

            //atualização UI
            else {
                updatePlaybackUi();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a bound service whose playlist isSamePlaylist as the field.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime grant for system settings, so writing counts as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isNonPhoneDevice() {
        // True when no TelephonyManager is available or the device reports a phone type other than
        // PHONE_TYPE_NONE.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Método utilizado para verificar o status atual do armazenamento
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case 1: resourceId = R.string.ringtone; break;
            case 2: resourceId = R.string.notification_sound; break;
            case 4: resourceId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf((int) ringtoneType));
        }
        return getString(resourceId);
    }

    private void startRefreshAnimation() {
        // An existing refresh item is expanded at once; otherwise progressPending stays true so
        // onCreateOptionsMenu starts it. Example: onCreate calls this while the manager is
        // expanding, before the menu exists, so the animation begins once the menu is built.
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressPending = pending;
    }

    private void stopRefreshAnimation() {
        // Collapses the item when present and clears the pending flag in every case.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    void updatePlaybackUi() {
        // Acts only while the service plays this playlist. An active service sets the title when
        // no title view is cached, the clock from its position and, when playing, the
        // once-a-second updater; an inactive one shows 0:00. The play and pause buttons follow
        // isPlaying.
        if (audioService != null && isPlayingThisPlaylist()) {

            // nome da faixa e o tempo atual
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int seekPosition = audioService.getPosition();
                setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            //ícones
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Dispara o carregamento da playlist
    private void loadPlaylist(final long maxAgeMillis) {
        // Asks the manager service to load the saved playlist file, passing maxAgeMillis as the
        // max age; PlaylistManagerReceiver handles the outcome.
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173876.PlaylistManager.action.LOAD",
                null, this, Radio173876_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173876_playlist" + ".json");
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Expande a playlist a partir dos arrays de resources
    private void expandPlaylist() {
        // Builds a playlist with this activity's path, modes and id but no tracks, stores it as
        // the manager's current playlist, then starts the manager with the ids of the four
        // resource arrays and asks it to save after expanding. PlaylistManagerReceiver handles
        // PLAYLIST_EXPANDED or an ERROR status.
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173876.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio173876_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173876/" + "radio_playlist" + "_6";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The playlist is stored on the manager before startService, so it is in place before the
        // expand request is sent.
        Radio173876_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio173876_track_files);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio173876_track_titles);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio173876_track_descriptions);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio173876_track_types);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173876_playlist" + ".json");
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        //inicia action refresh
        startRefreshAnimation();
    }

    // Atualiza a lista de faixas com a playlist
    private void refreshPlaylistView() {
        // Sets the adapter once and afterwards only swaps its playlist, restores the saved scroll
        // row, then applies the same auto play rules as onServiceConnected when both the playlist
        // and the service are present.
        if (recyclerView == null) return;

        // atualiza o adaptador
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio173876));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // recuperando a posição atual da lista
        restoreListScroll();

        // inicia a playlist
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto play only when the service is stopped or paused on another playlist; the
                // track index from the intent is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }else {
                // With no auto play pending, nothing more is done.
                if (!autoPlayOnStart) {
                    return;
                }
                final boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private void savePlaylist() {
        // Puts the playlist in the manager's static holder, then starts the SAVE action for the
        // same file loadPlaylist reads.
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173876.PlaylistManager.action.SAVE",
                null, this, Radio173876_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173876_playlist" + ".json");
        Radio173876_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Atualizar a Trackview e reproduzir
    private void setTrackTitle(String title) {
        // statusText is updated even without a title view, so onSaveInstanceState keeps the latest
        // text.
        statusText = title;

        if (trackTitleView == null) trackTitleView =
                        (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

}
