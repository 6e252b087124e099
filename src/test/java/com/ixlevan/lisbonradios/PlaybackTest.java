package com.ixlevan.lisbonradios;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Test
    public void aTappedRowPlaysPausesWithBlinkingTimeAndStops() throws Exception {
        AppHost host = new AppHost();
        Radio173871 station = host.open(Radio173871.class, null).get();
        AudioService service = host.service(AudioService.class);
        TextView title = (TextView) station.findViewById(R.id.track_title);
        TextView time = (TextView) station.findViewById(R.id.time_current);

        AppHost.tapRow(station, 0);
        host.pump();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Lisbon Radio 1 Live", title.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals("0:00", time.getText().toString());

        station.findViewById(R.id.pause).performClick();
        host.pump();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        station.findViewById(R.id.stop).performClick();
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", title.getText().toString());
    }

    @Test
    public void theNotificationOpensThePlayingStation() throws Exception {
        AppHost host = new AppHost();
        Radio173871 station = host.open(Radio173871.class, null).get();
        AppHost.tapRow(station, 0);
        host.pump();
        NotificationManager manager = (NotificationManager) station.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Radio173871.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        AppHost host = new AppHost();
        Radio173871 station = host.open(Radio173871.class, null).get();
        // the long-press entry: the row's title, and no address for an asset
        station.onContextItemSelected(AppHost.inGroup(AppHost.contextMenu(station, 5), 4));
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Offline Track", share.getStringExtra(Intent.EXTRA_TEXT));
        // the action: what the service plays (the station starts its first track) and its address
        station.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        share = shadowOf(station).getNextStartedActivity();
        assertEquals("Listening to Lisbon Radio 1 Live http://localhost:18017/radio71/stream",
                     share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void repeatAndShuffleReachTheServicePlaylist() throws Exception {
        AppHost host = new AppHost();
        Radio173871 station = host.open(Radio173871.class, null).get();
        AudioService service = host.service(AudioService.class);
        AppHost.tapRow(station, 0);
        host.pump();
        station.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        station.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        station.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }
}
