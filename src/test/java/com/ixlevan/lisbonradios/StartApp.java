package com.ixlevan.lisbonradios;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README): opens the main screen, then the station given as
 * -Dstation=Radio1738NN, prints what each screen shows and saves a screenshot of the station in
 * target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        System.out.println("== main screen: " + list.getCount() + " stations");
        int chosen = -1;
        String station = System.getProperty("station", "Radio173871");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
            if (MainActivity.STATIONS[i].getSimpleName().equals(station)) {
                chosen = i;
            }
        }
        if (chosen < 0) {
            throw new IllegalArgumentException("No station " + station);
        }
        shadowOf(list).performItemClick(chosen);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(MainActivity.STATIONS[chosen].asSubclass(Activity.class), intent)
                                     .setup().get();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        System.out.println("== " + screen.getTitle());
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = rows.getAdapter().createViewHolder(rows, 0);
            rows.getAdapter().bindViewHolder(holder, i);
            System.out.println("  " + i + ": " + ((TextView) holder.itemView.findViewById(R.id.row_title)).getText()
                               + " | " + ((TextView) holder.itemView.findViewById(R.id.row_description)).getText());
        }
        TextView nowPlaying = (TextView) screen.findViewById(R.id.track_title);
        System.out.println("  now playing: " + (nowPlaying != null ? nowPlaying.getText() : ""));
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("  dialog open");
        }
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + station + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }
}
