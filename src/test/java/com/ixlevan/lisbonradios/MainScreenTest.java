package com.ixlevan.lisbonradios;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void mainScreenOpensRadio173871WithItsTracks() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        assertEquals("Lisbon Radio 1", list.getAdapter().getItem(0));

        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Radio173871.class.getName(), intent.getComponent().getClassName());

        Radio173871 station = Robolectric.buildActivity(Radio173871.class, intent).setup().get();
        RecyclerView rows = (RecyclerView) station.findViewById(R.id.recycler);
        host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        assertEquals("Lisbon Radio 1", station.getSupportActionBar().getTitle().toString());
        // the live stream, the two streams of the .pls, the one of the .m3u, the file, the asset
        // and the backup stream
        assertEquals(7, rows.getAdapter().getItemCount());
    }
}
