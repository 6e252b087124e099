/*
 * Finds each RadioNNNN_PlaylistManager class by trying numbers 70 to 99 with Class.forName, and
 * runs the same cycle on each through reflection on its static methods. For every manager it
 * registers a receiver for the five broadcasts under that station's own prefix and seeds the
 * current playlist with a per-manager id. It then starts EXPAND with saving, LOAD with a one-day
 * limit, CANCEL, and a LOAD of a missing file, pumping after each step. The broadcasts heard must
 * be expanded, saved and loaded in that order, and the final one must be ERROR. At least one
 * manager must exist, so the loop cannot pass by skipping every number.
 */
package com.ixlevan.lisbonradios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Every station's PlaylistManager, 173870 included, started by intent: EXPAND, SAVE, LOAD, CANCEL.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys share a single prefix, while actions and broadcasts carry the station number in
     * their prefix.
     */
    private static final String EXTRA = "com.ixlevan.lisbonradios.PlaylistManager.extra.";

    @Test
    public void everyManagerExpandsSavesLoadsAndCancels() throws Exception {
        AppHost host = new AppHost();
        int managers = 0;
        // Numbers without a manager class are skipped, and managers counts only the classes that
        // were found.
        for (int n = 70; n <= 99; n++) {
            Class<?> manager;
            try {
                manager = Class.forName("com.ixlevan.lisbonradios.Radio1738" + n + "_PlaylistManager");
            } catch (ClassNotFoundException e) {
                continue;
            }
            managers++;
            String prefix = "com.ixlevan.lisbonradios.Radio1738" + n + ".PlaylistManager.";
            List<String> heard = new ArrayList<>();
            IntentFilter filter = new IntentFilter();
            for (String broadcast : new String[]{ "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                                                  "PLAYLIST_SAVED", "ERROR" }) {
                filter.addAction(prefix + "broadcast." + broadcast);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only the suffix after the prefix and "broadcast." is kept, so the same
                    // expected list fits every manager.
                    heard.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
                }
            }, filter);

            // The seed uses the Radio173871 playlist path but a per-manager id, so the id check
            // below proves the expanded list grew from this seed.
            Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(host.app);
            skeleton.path = "Radio173871/radio_playlist_1";
            skeleton.id = "station" + n;
            manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, skeleton.build());
            String file = "manager" + n + ".json";
            // The four-argument constructor sets both the action and an explicit component. All
            // managers get Radio173871's resource arrays, which is why each one expands to 7
            // items.
            Intent expand = new Intent(prefix + "action.EXPAND", null, host.app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio173871_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio173871_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio173871_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio173871_track_types)
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            host.app.startService(expand);
            host.pump();
            Playlist expanded = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
            assertEquals("manager " + n, 7, expanded.size());
            assertEquals("manager " + n, "station" + n, expanded.id);
            Object status = manager.getDeclaredMethod("getStatus", ContextWrapper.class).invoke(null, host.app);
            assertEquals("manager " + n, PlaylistStatus.SAVED, status);

            // 86400000 ms is one day; the file has just been written, so the load reports FRESH.
            host.app.startService(new Intent(prefix + "action.LOAD", null, host.app, manager)
                                      .putExtra(EXTRA + "FILENAME", file)
                                      .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
            host.pump();
            status = manager.getDeclaredMethod("getStatus", ContextWrapper.class).invoke(null, host.app);
            assertEquals("manager " + n, PlaylistStatus.FRESH, status);
            // The exact list allows no NOT_LOADED or ERROR broadcast between the three expected
            // ones.
            assertEquals("manager " + n, "[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", heard.toString());

            host.app.startService(new Intent(prefix + "action.CANCEL", null, host.app, manager));
            host.pump();
            // Loading a file that does not exist must end with ERROR as the last broadcast heard,
            // after the CANCEL.
            host.app.startService(new Intent(prefix + "action.LOAD", null, host.app, manager)
                                      .putExtra(EXTRA + "FILENAME", "missing.json"));
            host.pump();
            assertTrue("manager " + n, heard.get(heard.size() - 1).equals("ERROR"));
        }
        assertTrue(managers > 0);
    }
}
