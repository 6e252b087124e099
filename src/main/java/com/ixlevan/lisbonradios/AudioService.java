/*
 * Drives one MediaPlayer through one track of a playlist at a time, with every field read and
 * written on the main thread. Start commands reach onStartCommand, which hands them to play,
 * pause, stop or skip and then calls stopIfIdle, so a started service ends once it is stopped and
 * nothing is waiting. startTrack builds a fresh player and prepares it asynchronously; the
 * prepared, completion and error listeners then move playback on. setState copies each change into
 * the playlist's playbackState and sends a STATE_CHANGED broadcast. The static playlist-manager
 * hooks post their work to the main thread and reach the running service through instance.
 */
package com.ixlevan.lisbonradios;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a station's playlist through MediaPlayer. The stations bind to it with the
 * START action and steer it with PLAY, PAUSE, STOP, PREVIOUS and NEXT; it answers with local
 * broadcasts of its state, position, now-playing text and errors, and shows a foreground
 * notification while a track plays or is paused.
 */
public class AudioService extends Service {
    /**
     * setState broadcasts the constant's name() as the STATE extra, so renaming a constant changes
     * what receivers get.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.ixlevan.lisbonradios.audio.action.";
    /** binding only; a start with it does nothing */
    private static final String ACTION_START = ACTION_PREFIX + "START";
    /**
     * The actions are private; the stations fetch them through getPlayAction and its siblings.
     * onStartCommand compares them with equals, so any other action only runs stopIfIdle.
     */
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "com.ixlevan.lisbonradios.broadcast.";
    /**
     * Every broadcast is sent locally with CATEGORY_DEFAULT added by createBroadcast, so a
     * receiver's filter must list that category to match.
     */
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.ixlevan.lisbonradios.extra.";
    /**
     * TRACK_INDEX reads as -1 when absent, and play turns -1 into the first track.
     */
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    /**
     * STATE carries the PlaybackState name as a String, not the enum.
     */
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    /**
     * SEEK_POSITION holds milliseconds; sendPosition never sends the unknown value -1.
     */
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /** the stations read it to skip their autoplay */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /** what a playlist manager broadcasts, after its prefix, when a load gives no playlist */
    private static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Like PLAYLIST_NOT_LOADED, this is appended to the manager prefix that a PLAY names, and it
     * also ends a waiting PLAY.
     */
    private static final String PLAYLIST_ERROR = "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";
    /**
     * While Playing, one position broadcast goes out each second.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /** the playlist managers' hooks run on worker threads; their work is posted here */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /** the running service, set in onCreate and cleared in onDestroy */
    private static volatile AudioService instance;

    /** the stations write 3 into it; a PLAY's PLAYER_TYPE extra replaces it */
    public int playerType;

    /**
     * The station's list that PLAY, NEXT and PREVIOUS indices refer to; its playbackState is kept
     * equal to state.
     */
    private Playlist playlist;
    /** the track being prepared, played or paused; null when stopped */
    private AudioItem currentItem;
    /**
     * Changed only through setState, except in onDestroy, which sets it directly without a
     * broadcast.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Replaced on each startTrack and nulled by releasePlayer; the listeners compare their
     * MediaPlayer against it, so callbacks of any other player are ignored.
     */
    private MediaPlayer player;

    /** true while the paused track is kept for resuming: a PLAY of it resumes instead of restarting */
    private boolean paused;
    /** a PAUSE that came while the track was still preparing */
    private boolean pauseWhenPrepared;
    /**
     * Whether startForeground succeeded; hideNotification clears it again.
     */
    private boolean foreground;
    /**
     * stopSelf(lastStartId) stops the service only when no newer start command has arrived since.
     */
    private int lastStartId;

    /** the id of a playlist that its manager expanded while this service held it */
    private String expandedPlaylistId;

    /** a PLAY from the play-after-download intent that waits for its playlist to load */
    private PendingPlay pendingPlay;
    /**
     * Registered only while a PLAY waits and its manager prefix was given; cancelPendingPlay
     * unregisters it.
     */
    private BroadcastReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * Re-posts itself only while Playing, so the loop ends by itself on any other state;
     * stopPositionUpdates also drops a run already queued.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                sendPosition();
                MAIN_HANDLER.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Callbacks from a player that a later startTrack or stop replaced are dropped here.
            if (mp != player) {
                return;
            }
            // A PAUSE that came during preparation leaves the prepared track unstarted and sets
            // paused, so a later PLAY of the same track resumes it.
            if (pauseWhenPrepared) {
                pauseWhenPrepared = false;
                paused = true;
                setState(PlaybackState.Paused);
            } else {
                mp.start();
                setState(PlaybackState.Playing);
                startPositionUpdates();
            }
            // The notification first appears here, once the track is ready; nothing is shown
            // during Preparing.
            showNotification();
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            // -1 stands both for having no playlist and for the playlist giving no next track.
            int index = -1;
            if (playlist != null) {
                // The advance is marked AUTOMATIC, unlike the MANUAL one that skip makes for a
                // NEXT command.
                playlist.next(Playlist.AdvanceReason.AUTOMATIC);
                index = playlist.getCurrentIndex();
            }
            if (index == -1) {
                stop();
            } else {
                startTrack(index, playlist.getItem(index));
            }
            // If the list ran out, stop has left the service idle and a started service ends; a
            // newly started track keeps it alive.
            stopIfIdle();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                // The title is read before stop clears currentItem; for what 1 and extra 2 the
                // message gets "title (1, 2)".
                String text = getNowPlayingText();
                stop();
                sendError(getString(R.string.error_cannot_play, text + " (" + what + ", " + extra + ")"));
                stopIfIdle();
            }
            // handled: no completion follows
            return true;
        }
    };

    /**
     * Holds the playlist id and track index of a PLAY, until the playlist's load arrives or the
     * wait is cancelled.
     */
    private static final class PendingPlay {
        final String playlistId;
        final int trackIndex;

        PendingPlay(String playlistId, int trackIndex) {
            this.playlistId = playlistId;
            this.trackIndex = trackIndex;
        }
    }

    /**
     * Called by a playlist manager, on its worker thread, when it has read a playlist file. A PLAY
     * that waits for this playlist plays it now.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        // Posting keeps the fields on the main thread; instance is read when the task runs, so a
        // service destroyed in between is skipped.
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playLoadedPlaylist(loaded);
                }
            }
        });
    }

    /**
     * Called by a playlist manager, on its worker thread, with a playlist as it was before its
     * entries were expanded. When the service holds that playlist, the current track plays on, and
     * the expanded list that a station hands over next gets the current track marked in it.
     */
    static void onPlaylistExpanded(final Playlist original) {
        if (original == null) {
            return;
        }
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the playlist the service holds counts; the id is kept until setPlaylist
                // receives a list with that id.
                if (service != null && service.playlist != null && service.playlist.isSamePlaylist(original)) {
                    service.expandedPlaylistId = original.id;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static hooks find the service through this field.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels are required from Android O; the player's is quiet, like the
        // cache's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel =
                new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service; a bind alone starts no playback.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept for stopIfIdle, whose stopSelf is ignored if a newer start has arrived.
        lastStartId = startId;
        // A null intent, an unknown action or START matches no branch and only reaches stopIfIdle.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Every command but PLAY first drops a waiting PLAY, so a playlist that loads later
            // does not start a track the user has left; handlePlay cancels a wait itself.
            cancelPendingPlay();
            pause();
        } else if (ACTION_STOP.equals(action)) {
            cancelPendingPlay();
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            cancelPendingPlay();
            skip(false);
        } else if (ACTION_NEXT.equals(action)) {
            cancelPendingPlay();
            skip(true);
        }
        // Runs after every command, so a STOP, or a PAUSE on a service that is already stopped,
        // ends a started service that waits for nothing.
        stopIfIdle();
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have replaced this one, and it must keep the field.
        if (instance == this) {
            instance = null;
        }
        cancelPendingPlay();
        stopPositionUpdates();
        releasePlayer();
        hideNotification();
        currentItem = null;
        // Set directly: a destroyed service sends no STATE_CHANGED broadcast.
        state = PlaybackState.Stopped;
        if (playlist != null) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes a station's playlist; a PLAY then names a track of it. An expanded list of the
     * playlist the service plays gets the current track marked in it.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // A different playlist that is replaced is marked Stopped; the same object, or one that
        // isSamePlaylist matches, is left as it is.
        if (playlist != null && playlist != newPlaylist && !playlist.isSamePlaylist(newPlaylist)) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        if (newPlaylist == null) {
            return;
        }
        // The new list takes the service's current state, so a station that hands over its list
        // during playback sees Playing.
        newPlaylist.playbackState = state;
        if (expandedPlaylistId != null && expandedPlaylistId.equals(newPlaylist.id)) {
            expandedPlaylistId = null;
            if (currentItem != null) {
                // indexOf is tried first, then a match on uri; if neither finds the track, the
                // list's current index stays as it was.
                int index = newPlaylist.indexOf(currentItem);
                if (index == -1) {
                    index = newPlaylist.indexOfUri(currentItem.uri);
                }
                if (index != -1) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** true when the current track is played from the network rather than from the assets */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** true when there is a current track: preparing, playing or paused */
    public boolean isActive() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    /** the position in the current track in milliseconds, or -1 when it is not known */
    public int getPosition() {
        // A player that is stopped or still preparing is not asked for its position.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            try {
                return player.getCurrentPosition();
            } catch (IllegalStateException e) {
                // A player in a state that cannot report its position gives -1 instead of
                // throwing.
                return -1;
            }
        }
        return -1;
    }

    /** the current track's title, or the no_track text when there is none */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        // An empty or null title falls back to the uri, and a null uri gives "".
        return currentItem.uri != null ? currentItem.uri : "";
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // A null mode is ignored, and without a playlist the mode is not kept anywhere.
        if (playlist != null && mode != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist this reports SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * With true, a PLAY of the paused track resumes it where it stopped; with false, as the
     * stations set it before a request, the next PLAY starts the track over. Pausing sets it.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Stops the current track; its next start begins at the start. */
    public void reset() {
        // Also drops a waiting PLAY, and a started service left with nothing to do ends.
        cancelPendingPlay();
        stop();
        stopIfIdle();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * A PLAY that names a playlist the service does not hold (the play-after-download intent)
     * sends the playlist's load intent and waits for onPlaylistLoaded; any other plays the track
     * at TRACK_INDEX of the held playlist.
     */
    private void handlePlay(Intent intent) {
        cancelPendingPlay();
        // Without a PLAYER_TYPE extra the last value stays.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // If the service holds playlist A, a PLAY naming B takes the load path, while one naming A
        // or no playlist at all plays straight from A.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null) {
                sendError(getString(R.string.error_no_playlist));
                return;
            }
            // The manager prefix may be null or empty; then only a matching load or another
            // command ends the wait.
            waitForPlaylist(new PendingPlay(playlistId, index),
                            intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            return;
        }
        play(index);
    }

    private void waitForPlaylist(PendingPlay play, String managerPrefix, PendingIntent loadIntent) {
        pendingPlay = play;
        if (managerPrefix != null && managerPrefix.length() > 0) {
            // a load that gives no playlist ends the wait
            playlistManagerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (pendingPlay != null) {
                        cancelPendingPlay();
                        sendError(getString(R.string.error_no_playlist));
                        stopIfIdle();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(managerPrefix + PLAYLIST_NOT_LOADED);
            filter.addAction(managerPrefix + PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The receiver is registered before the load is sent, so a failure broadcast that
            // follows the send finds it in place.
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // handlePlay then returns to onStartCommand, whose stopIfIdle ends a stopped service
            // now that nothing waits.
            cancelPendingPlay();
            sendError(getString(R.string.error_no_playlist));
        }
    }

    private void cancelPendingPlay() {
        // Clearing pendingPlay first also makes the receiver ignore any broadcast still queued for
        // it.
        pendingPlay = null;
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    private void playLoadedPlaylist(Playlist loaded) {
        PendingPlay play = pendingPlay;
        // A load that no PLAY waits for, or that has another id or a null id, is ignored.
        if (play == null || loaded.id == null || !loaded.id.equals(play.playlistId)) {
            return;
        }
        cancelPendingPlay();
        // The list is taken before play, which reads the track index from it.
        setPlaylist(loaded);
        play(play.trackIndex);
        // play may fail with an error and leave the service stopped, so it may end here.
        stopIfIdle();
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // Any negative index, such as the -1 of a missing TRACK_INDEX, becomes 0.
        if (index < 0) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // A null item ends in an error broadcast and leaves the current track as it was.
        if (item == null) {
            sendError(getString(R.string.no_current_track));
            return;
        }
        if (player != null && AudioItem.areSame(currentItem, item)) {
            // Resuming needs both the Paused state and the paused flag; after setPaused(false) the
            // same PLAY falls through and startTrack restarts the track.
            if (state == PlaybackState.Paused && paused) {
                playlist.setCurrentIndex(index);
                resume();
                return;
            }
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                // already on its way: it plays on
                playlist.setCurrentIndex(index);
                // A PLAY during preparation cancels an earlier PAUSE, so onPrepared starts the
                // track.
                pauseWhenPrepared = false;
                return;
            }
        }
        // A different track, a stopped service, or a paused track that is not kept for resuming
        // all start from the beginning.
        startTrack(index, item);
    }

    /** Starts the track from its beginning: the player prepares it and onPrepared starts it. */
    private void startTrack(int index, AudioItem item) {
        // The old player is released before the new one exists, so at most one player is alive.
        stopPositionUpdates();
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        paused = false;
        pauseWhenPrepared = false;

        // TRACK_CHANGED carries no extras; receivers read the new track from the service.
        broadcastManager.sendBroadcast(createBroadcast(BROADCAST_TRACK_CHANGED));
        // These broadcasts go out before the player is set up, so a setup failure sends Preparing
        // and then Stopped.
        setState(PlaybackState.Preparing);
        sendNowPlayingText();

        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(preparedListener);
        mp.setOnCompletionListener(completionListener);
        mp.setOnErrorListener(errorListener);
        mp.setAudioAttributes(new AudioAttributes.Builder()
                                  .setUsage(AudioAttributes.USAGE_MEDIA)
                                  .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                  .build());
        try {
            if (item.isAsset()) {
                String folder = playlist.folder != null ? playlist.folder : "";
                // With folder "music" and uri "a.mp3" the asset opened is "music/a.mp3"; with no
                // folder it is "a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closing the descriptor is left to the caller of setDataSource, and it can be
                    // closed once that call returns.
                    afd.close();
                }
            } else {
                mp.setDataSource(item.uri);
            }
            // prepareAsync returns at once; preparedListener or errorListener follows later.
            mp.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // The title is read before stop clears currentItem, and the exception message follows
            // it after a colon.
            String text = getNowPlayingText();
            stop();
            sendError(getString(R.string.error_cannot_play, text + ": " + e.getMessage()));
        }
    }

    private void pause() {
        // Only a playing track pauses at once; one still preparing is marked for onPrepared, and a
        // paused or stopped service ignores the command.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            paused = true;
            stopPositionUpdates();
            // Position updates have just stopped, so the paused position is sent once for the
            // stations to show.
            sendPosition();
            setState(PlaybackState.Paused);
            showNotification();
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void resume() {
        // Only called from play, after it has checked that the player exists and the state is
        // Paused.
        player.start();
        paused = false;
        setState(PlaybackState.Playing);
        startPositionUpdates();
        showNotification();
    }

    private void stop() {
        stopPositionUpdates();
        releasePlayer();
        currentItem = null;
        paused = false;
        pauseWhenPrepared = false;
        hideNotification();
        // A stop while already Stopped sends no second STATE_CHANGED.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    /** NEXT and PREVIOUS: a stopped service only moves its current index */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (forward) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        int index = playlist.getCurrentIndex();
        // A stopped service, or a move that gives -1, only tells the stations through
        // TRACK_CHANGED; a paused or preparing service starts the new track playing.
        if (state == PlaybackState.Stopped || index == -1) {
            broadcastManager.sendBroadcast(createBroadcast(BROADCAST_TRACK_CHANGED));
        } else {
            startTrack(index, playlist.getItem(index));
        }
    }

    /** A started service that has nothing to play ends; a bound one lives on until unbound. */
    private void stopIfIdle() {
        // A PLAY that waits for its playlist keeps a started service alive.
        if (state == PlaybackState.Stopped && pendingPlay == null) {
            stopSelf(lastStartId);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // The field is cleared first, so callbacks from this player are ignored from now on.
            MediaPlayer mp = player;
            player = null;
            try {
                // reset can throw in some player states; the player is released in any case.
                mp.reset();
            } catch (IllegalStateException e) {
                // released anyway below
            }
            mp.release();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state, so a station that reads its list sees the same state
            // as the broadcast.
            playlist.playbackState = newState;
        }
        Intent intent = createBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void startPositionUpdates() {
        // Removing before posting means a second start never runs two update loops; the first
        // update is sent at once.
        MAIN_HANDLER.removeCallbacks(positionUpdater);
        MAIN_HANDLER.post(positionUpdater);
    }

    private void stopPositionUpdates() {
        MAIN_HANDLER.removeCallbacks(positionUpdater);
    }

    private void sendPosition() {
        int position = getPosition();
        // An unknown position sends nothing.
        if (position != -1) {
            Intent intent = createBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendNowPlayingText() {
        Intent intent = createBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // With no track the text is "" rather than the no_track string that getNowPlayingText
        // returns.
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, currentItem != null ? getNowPlayingText() : "");
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = createBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent createBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Shows the notification, in the foreground from the first time on. */
    private void showNotification() {
        Notification notification = buildNotification();
        // Only the first show tries the foreground; later shows, and shows after a failed attempt,
        // update the notification through notify with the same id.
        if (!foreground) {
            try {
                startForeground(R.id.audio_notification, notification);
                foreground = true;
                return;
            } catch (IllegalStateException e) {
                // a start from the background may not go foreground (Android 12+): only notify
            }
        }
        notificationManager.notify(R.id.audio_notification, notification);
    }

    private void hideNotification() {
        if (foreground) {
            // stopForeground(true) removes the notification, and cancel also covers the case where
            // foreground never started.
            stopForeground(true);
            foreground = false;
        }
        notificationManager.cancel(R.id.audio_notification);
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getNowPlayingText())
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setOngoing(state == PlaybackState.Playing);
        // The content text is set only for a non-empty description; otherwise the title shows
        // alone.
        if (currentItem != null && currentItem.description != null && currentItem.description.length() > 0) {
            builder.setContentText(currentItem.description);
        }
        PendingIntent contentIntent = createContentIntent();
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        return builder.build();
    }

    /** opens the playing station, whose class the playlist's id names, else the app's launcher */
    private PendingIntent createContentIntent() {
        Intent intent = null;
        if (playlist != null && playlist.id != null) {
            try {
                // A playlist id that names an Activity class of this app opens that station; an id
                // that is not a class, or a class that is not an Activity, falls back to the
                // launcher.
                Class<?> cls = Class.forName(playlist.id);
                if (Activity.class.isAssignableFrom(cls)) {
                    intent = new Intent(this, cls);
                }
            } catch (ClassNotFoundException e) {
                // falls back to the launcher
            }
        }
        if (intent == null) {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (intent == null) {
            return null;
        }
        // The extra tells the opened station that the tap came from the notification.
        intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its target
        // and extras on each build.
        return PendingIntent.getActivity(this, 0, intent,
                                         PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
