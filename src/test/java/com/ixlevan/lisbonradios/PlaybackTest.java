/*
 * Checks playback through AppHost: tapping the first row of Radio173871 starts AudioService, and
 * pump lets that work settle. One test reads the content intent of the posted notification and
 * requires it to reopen Radio173871 with fromNotification set to true. The other test opens
 * Radio173872 afterwards and requires the service to still be Playing the same URI.
 */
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
    public void theNotificationOpensThePlayingStation() throws Exception {
        AppHost host = new AppHost();
        Radio173871 station = host.open(Radio173871.class, null).get();
        AppHost.tapRow(station, 0);
        host.pump();
        NotificationManager manager = (NotificationManager) station.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // getSavedIntent returns the intent wrapped in the PendingIntent, so its component and
        // extra are checked without sending it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Radio173871.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void openingAnotherStationLeavesThePlayingOneAlone() throws Exception {
        AppHost host = new AppHost();
        AudioService service = host.service(AudioService.class);
        Radio173871 station = host.open(Radio173871.class, null).get();
        AppHost.tapRow(station, 0);
        host.pump();
        // The URI is captured before the second station opens, so any switch of track shows up as
        // a mismatch.
        String playing = service.getCurrentItem().uri;
        host.open(Radio173872.class, null);
        host.pump();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(playing, service.getCurrentItem().uri);
    }
}
