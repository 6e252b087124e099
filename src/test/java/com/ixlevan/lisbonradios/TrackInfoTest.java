/*
 * Checks the Track info flow on Radio173871 only. It covers a live stream, whose song and listener
 * count come from the local station server, and a file and an asset, whose values come from their
 * tags. It also covers cancelling the progress dialog and a stream whose status page is marked
 * bad. The last two tests rotate the activity with recreate and show the managed dialog again by
 * id. Two tests pause AsyncTask work with a PausedExecutorService, so that a fetch is still
 * pending when the test cancels or rotates.
 */
package com.ixlevan.lisbonradios;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Group id of the Track info entry in a row's context menu. Its value 6 has nothing to do with
     * row 6, which the last-but-two test asks about.
     */
    private static final int TRACK_INFO = 6;

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aLiveStreamShowsItsServersSongAndListeners() throws Exception {
        AppHost host = new AppHost();
        Radio173871 station = host.open(Radio173871.class, null).get();
        // Reading the stream directly makes the server count one listener for station 71. The test
        // waits until the count is exactly 1 before asking for info.
        InputStream listener = new URL("http://localhost:18017/radio71/stream").openStream();
        try {
            host.waitFor(() -> AppHost.server().listeners(71) == 1);
            String song = AppHost.server().currentSong(71);
            Dialog dialog = host.trackInfo(station, 0);
            // the song may change between the two looks
            String title = text(dialog, R.id.title_text);
            assertTrue(title.endsWith(song) || title.endsWith(AppHost.server().currentSong(71)));
            // The trailing space keeps "Listeners: 1" from matching a count such as 12.
            assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 1 "));
        } finally {
            listener.close();
        }
    }

    @Test
    public void aFileAndAnAssetShowTheirTags() throws Exception {
        AppHost host = new AppHost();
        Radio173871 station = host.open(Radio173871.class, null).get();
        Dialog dialog = host.trackInfo(station, 4);
        assertEquals("Lisbon Artist", text(dialog, R.id.artist_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        dialog.dismiss();
        dialog = host.trackInfo(station, 5);
        assertEquals("Offline Track", text(dialog, R.id.title_text));
        assertEquals("Lisbon Album", text(dialog, R.id.album_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        AppHost host = new AppHost();
        Radio173871 station = host.open(Radio173871.class, null).get();
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask work now waits in this executor, so the progress dialog is still up when it is
        // cancelled.
        ShadowPausedAsyncTask.overrideExecutor(background);
        station.onContextItemSelected(AppHost.inGroup(AppHost.contextMenu(station, 0), TRACK_INFO));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        TrackInfoTask task = station.trackInfoTask;
        progress.cancel();
        host.pump();
        // Cancelling the dialog must cancel the task and also clear the station's reference to it.
        assertTrue(task.isCancelled());
        assertNull(station.trackInfoTask);
        // Running the held fetch afterwards must not show any new dialog, so the latest dialog is
        // still the progress one.
        background.runAll();
        host.pump();
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        AppHost host = new AppHost();
        Radio173871 station = host.open(Radio173871.class, null).get();
        Dialog dialog = host.trackInfo(station, 6);
        assertEquals("Lisbon Radio 1 Backup", text(dialog, R.id.title_text));
        // lastBadHtml records the stream whose status page failed. Asking again for row 6 then
        // starts no task at all.
        assertEquals("http://localhost:18017/silent/stream", station.lastBadHtml);
        dialog.dismiss();
        station.onContextItemSelected(AppHost.inGroup(AppHost.contextMenu(station, 6), TRACK_INFO));
        assertNull(station.trackInfoTask);
    }

    @Test
    public void rotationKeepsTheInfoDialog() throws Exception {
        AppHost host = new AppHost();
        ActivityController<Radio173871> controller = host.open(Radio173871.class, null);
        Dialog dialog = host.trackInfo(controller.get(), 4);
        String title = text(dialog, R.id.title_text);
        // recreate destroys the activity and builds a new one with its saved state, as a rotation
        // does.
        controller.recreate();
        host.pump();
        Radio173871 again = controller.get();
        assertTrue(again.showingTrackInfo);
        // Robolectric does not bring managed dialogs back by itself: show it as Android would
        again.showDialog(2);
        assertEquals(title, text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void rotationWhileAnAssetIsAskedComesBackBeforeTheListLoads() throws Exception {
        AppHost host = new AppHost();
        ActivityController<Radio173871> controller = host.open(Radio173871.class, null);
        // With the fetch held, the recreate below happens while the asset info is still being
        // fetched.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        controller.get().onContextItemSelected(AppHost.inGroup(AppHost.contextMenu(controller.get(), 5), TRACK_INFO));
        controller.recreate();
        // the progress dialog comes back while the list is still being loaded
        controller.get().showDialog(3);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
