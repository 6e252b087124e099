/*
 * Tests Radio173871's playlist against AppHost's server, which counts playlist requests per
 * station. Each test reads that count before acting and checks the difference afterwards. Opening
 * the screen expands the playlists and closing it saves them, so a reopen within the day reads the
 * file and makes no request. A refresh expands again while the toolbar spinner shows, and a
 * stopped server ends in ERROR_EXPANDING.
 */
package com.ixlevan.lisbonradios;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The row count comes from the RecyclerView's adapter, not from the views currently laid out.
     */
    private static int rows(Radio173871 station) {
        return ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void theListExpandsItsPlaylistsThenLoadsTheSavedFileWithinADay() throws Exception {
        AppHost host = new AppHost();
        int requests = AppHost.server().playlistRequests(71);
        ActivityController<Radio173871> first = host.open(Radio173871.class, null);
        // The first open makes exactly two playlist requests to station 71 while it expands.
        assertEquals(requests + 2, AppHost.server().playlistRequests(71));
        // Row 2 has been expanded into a stream URL, so its type is STREAM.
        AudioItem expanded = ((PlaylistAdapter) ((RecyclerView) first.get().findViewById(R.id.recycler)).getAdapter()).getItem(2);
        assertEquals("http://localhost:18017/radio71/stream2", expanded.uri);
        assertEquals(AudioItem.TrackType.STREAM, expanded.type);
        // Closing the screen saves the list, and pump lets the save finish before the status is
        // read as SAVED.
        first.pause().stop().destroy();
        host.pump();
        assertEquals(PlaylistStatus.SAVED, Radio173871_PlaylistManager.getStatus(host.app));

        Radio173871 second = host.open(Radio173871.class, null).get();
        assertEquals(7, rows(second));
        // The request count is unchanged after the second open, so its seven rows came from the
        // saved file.
        assertEquals(requests + 2, AppHost.server().playlistRequests(71));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() throws Exception {
        AppHost host = new AppHost();
        Radio173871 station = host.open(Radio173871.class, null).get();
        int requests = AppHost.server().playlistRequests(71);
        MenuItem refresh = ((Toolbar) station.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        station.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The spinner is the expanded action view: it is shown while the refresh runs and
        // collapsed once pump lets the expansion end.
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(requests + 2, AppHost.server().playlistRequests(71));
        assertEquals(7, rows(station));
    }

    @Test
    public void aPlaylistThatCannotBeFetchedEndsInErrorExpanding() throws Exception {
        AppHost host = new AppHost();
        Radio173871 station = host.open(Radio173871.class, null).get();
        MenuItem refresh = ((Toolbar) station.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Stopping the shared server makes the fetch fail, and the finally block restarts it so
        // that later tests still have a server.
        AppHost.server().stop();
        try {
            station.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            host.pump();
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio173871_PlaylistManager.getStatus(host.app));
            assertFalse(refresh.isActionViewExpanded());
        } finally {
            AppHost.restartServer();
        }
    }
}
