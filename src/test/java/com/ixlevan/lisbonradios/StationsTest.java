/*
 * Robolectric tests that walk every entry of MainActivity.STATIONS and check what each station
 * does: opening from the main list, playing, pausing and stopping, the track info dialog, sharing,
 * and the repeat and shuffle options. Every test builds one AppHost and reuses it for all
 * stations. Each station is opened, driven through its views, menu items or service, and destroyed
 * before the next one opens. The service obtained before the loop is therefore shared, so each
 * station leaves playback stopped for the next one.
 */
package com.ixlevan.lisbonradios;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of every station on the main screen: open, play, track info, share and the options.
 */
@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    /**
     * Group id handed to AppHost.inGroup to pick the share entry out of a row's context menu.
     */
    private static final int GROUP_SHARE = 4;

    /**
     * Looks up the recycler on every call, so it always returns the adapter currently attached; it
     * throws ClassCastException if that adapter is not a PlaylistAdapter.
     */
    private static PlaylistAdapter adapter(Activity station) {
        return (PlaylistAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter();
    }

    /** the first row of a kind, -1 when the station has none */
    private static int row(Activity station, AudioItem.TrackType type) {
        // Linear scan that returns the first matching index. A station whose first FILE row is
        // index 3 yields 3 even when later rows are FILE too.
        for (int i = 0; i < adapter(station).getItemCount(); i++) {
            if (adapter(station).getItem(i).type == type) {
                return i;
            }
        }
        return -1;
    }

    private static String text(Activity station, int id) {
        return ((TextView) station.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Opens the station with a null intent, unlike the first test, which passes the intent the
     * main list actually started.
     */
    private static ActivityController<? extends Activity> open(AppHost host, int index) throws Exception {
        return host.open(MainActivity.STATIONS[index].asSubclass(Activity.class), null);
    }

    @Test
    public void everyStationOpensFromTheMainScreenWithItsTracks() throws Exception {
        AppHost host = new AppHost();
        // setup() takes the main activity through create, start and resume, so its list is
        // populated before it is read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        for (int i = 0; i < MainActivity.STATIONS.length; i++) {
            // TITLES and STATIONS are parallel arrays, so list row i must show the title of
            // station i.
            assertEquals(main.getString(MainActivity.TITLES[i]), list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            // Takes the intent fired by the click just made, which must name station i's class.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(MainActivity.STATIONS[i].getName(), intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller =
                host.open(MainActivity.STATIONS[i].asSubclass(Activity.class), intent);
            AppCompatActivity station = (AppCompatActivity) controller.get();
            assertEquals(main.getString(MainActivity.TITLES[i]), station.getSupportActionBar().getTitle().toString());
            String name = MainActivity.STATIONS[i].getSimpleName();
            // Resolves the array "<SimpleName>_track_files" by name. A missing array gives id 0,
            // and getStringArray then throws, so each station must define one.
            int tracks = station.getResources().getStringArray(
                station.getResources().getIdentifier(name + "_track_files", "array", station.getPackageName())).length;
            // an expanded list has more rows than its arrays
            assertTrue(name, adapter(station).getItemCount() >= tracks);
            // Tears the station down before the next opens, so views and listeners from earlier
            // stations do not linger.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void everyStationPlaysPausesWithBlinkingTimeAndStops() throws Exception {
        AppHost host = new AppHost();
        AudioService service = host.service(AudioService.class);
        for (int i = 0; i < MainActivity.STATIONS.length; i++) {
            ActivityController<? extends Activity> controller = open(host, i);
            Activity station = controller.get();
            String name = station.getClass().getSimpleName();
            // Plays the first FILE row rather than a stream, so the elapsed time can be checked
            // after advancing the clock.
            int file = row(station, AudioItem.TrackType.FILE);
            AppHost.tapRow(station, file);
            host.pump();
            assertEquals(name, AudioService.PlaybackState.Playing, service.getState());
            assertEquals(name, adapter(station).getItem(file).title, text(station, R.id.track_title));
            // Advancing the main looper three seconds lets the time label update; staying at
            // "0:00" would mean the clock is not being refreshed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertNotEquals(name, "0:00", text(station, R.id.time_current));

            station.findViewById(R.id.pause).performClick();
            host.pump();
            assertEquals(name, AudioService.PlaybackState.Paused, service.getState());
            View time = station.findViewById(R.id.time_current);
            // While paused the time label blinks: its visibility read now must differ 600 ms
            // later.
            int before = time.getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertNotEquals(name, before, time.getVisibility());

            station.findViewById(R.id.stop).performClick();
            host.pump();
            assertEquals(name, AudioService.PlaybackState.Stopped, service.getState());
            // Stopping clears the title shown for the track.
            assertEquals(name, "", text(station, R.id.track_title));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void everyStationShowsTrackInfoForAStreamAndAFile() throws Exception {
        AppHost host = new AppHost();
        for (int i = 0; i < MainActivity.STATIONS.length; i++) {
            ActivityController<? extends Activity> controller = open(host, i);
            Activity station = controller.get();
            String name = station.getClass().getSimpleName();
            // Reads the station number from the last two characters of the class name, so a name
            // ending in "07" gives 7. A name without two trailing digits throws
            // NumberFormatException.
            int number = Integer.parseInt(name.substring(name.length() - 2));
            String song = AppHost.server().currentSong(number);
            Dialog dialog = host.trackInfo(station, row(station, AudioItem.TrackType.STREAM));
            // the song may change between the two looks
            String title = text(dialog, R.id.title_text);
            assertTrue(name, title.endsWith(song) || title.endsWith(AppHost.server().currentSong(number)));
            dialog.dismiss();
            int file = row(station, AudioItem.TrackType.FILE);
            dialog = host.trackInfo(station, file);
            // A file row's dialog title begins with the row's own title.
            assertTrue(name, text(dialog, R.id.title_text).startsWith(adapter(station).getItem(file).title));
            dialog.dismiss();
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void everyStationSharesWhatItPlays() throws Exception {
        AppHost host = new AppHost();
        for (int i = 0; i < MainActivity.STATIONS.length; i++) {
            ActivityController<? extends Activity> controller = open(host, i);
            Activity station = controller.get();
            String name = station.getClass().getSimpleName();
            int file = row(station, AudioItem.TrackType.FILE);
            AudioItem item = adapter(station).getItem(file);
            // the long-press entry: the row's title and its address
            station.onContextItemSelected(AppHost.inGroup(
                AppHost.contextMenu((PlaylistAdapter.ContextMenuListener) station, file), GROUP_SHARE));
            // getNextStartedActivity consumes the intent, so the next read sees only the share
            // started by the options action.
            Intent share = shadowOf(station).getNextStartedActivity();
            assertEquals(name, Intent.ACTION_SEND, share.getAction());
            assertTrue(name, share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + item.title));
            assertTrue(name, share.getStringExtra(Intent.EXTRA_TEXT).endsWith(item.uri));
            // the action: what the service plays (a station starts its first track)
            station.onOptionsItemSelected(new RoboMenuItem(R.id.share));
            share = shadowOf(station).getNextStartedActivity();
            // Nothing plays at this point, so sharing from the action bar starts row 0 and shares
            // its title.
            assertTrue(name, share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + adapter(station).getItem(0).title));
            // the next station starts its first track only while nothing plays
            station.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
            host.pump();
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void everyStationTakesRepeatShuffleAndStop() throws Exception {
        AppHost host = new AppHost();
        AudioService service = host.service(AudioService.class);
        for (int i = 0; i < MainActivity.STATIONS.length; i++) {
            ActivityController<? extends Activity> controller = open(host, i);
            Activity station = controller.get();
            String name = station.getClass().getSimpleName();
            // Starts row 0 first so the service holds this station's playlist before the modes are
            // changed.
            AppHost.tapRow(station, 0);
            host.pump();
            station.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
            assertEquals(name, Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
            // the repeat indicator goes on from the list's mode: all tracks, then off
            View repeat = new View(station);
            repeat.setId(R.id.indicator_repeat);
            ((View.OnClickListener) station).onClick(repeat);
            assertEquals(name, Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
            // Shuffle is read from the service rather than the playlist, unlike repeat above.
            station.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
            assertEquals(name, Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            station.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
            assertEquals(name, Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
            // Ends each station stopped so the shared service starts clean for the next one.
            station.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
            host.pump();
            assertEquals(name, AudioService.PlaybackState.Stopped, service.getState());
            controller.pause().stop().destroy();
        }
    }
}
