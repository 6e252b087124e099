/*
 * Runs as a single Robolectric test that asserts nothing and only prints, so it fails only when
 * something throws. It builds MainActivity, clicks the chosen row and takes the Intent that the
 * click recorded. AppHost then opens the station class from that Intent. The station's rows are
 * bound and printed one by one. The optional play and info steps use the same AppHost, and the
 * last step draws the window into a PNG.
 */
package com.ixlevan.lisbonradios;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README): opens the main screen, then the station given as
 * -Dstation=Radio1738NN, prints what each screen shows and saves a screenshot of the station in
 * target/screenshots. -Dplay=N taps row N; -Dinfo=N opens Track info for row N and prints the dialog.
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
            // The list row index is also used as an index into MainActivity.STATIONS, so this
            // needs the list to hold the stations in that array's order. Matching uses the simple
            // class name, so the default picks the row whose class is Radio173871.
            if (MainActivity.STATIONS[i].getSimpleName().equals(station)) {
                chosen = i;
            }
        }
        // A name that matches no class leaves chosen at -1, and the run ends here before anything
        // is clicked.
        if (chosen < 0) {
            throw new IllegalArgumentException("No station " + station);
        }
        shadowOf(list).performItemClick(chosen);
        // Under Robolectric the click only records the Intent it starts. The station is then built
        // explicitly from that Intent, so it receives the same extras as in the app.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity screen = host.open(MainActivity.STATIONS[chosen].asSubclass(Activity.class), intent).get();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        System.out.println("== " + screen.getTitle());
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Each row gets a fresh holder of view type 0 and is bound directly, without laying
            // out the RecyclerView. This prints every row, including ones that would be off
            // screen, but it assumes all rows use view type 0.
            RecyclerView.ViewHolder holder = rows.getAdapter().createViewHolder(rows, 0);
            rows.getAdapter().bindViewHolder(holder, i);
            System.out.println("  " + i + ": " + ((TextView) holder.itemView.findViewById(R.id.row_title)).getText()
                               + " | " + ((TextView) holder.itemView.findViewById(R.id.row_description)).getText());
        }
        if (System.getProperty("play") != null) {
            AppHost.tapRow(screen, Integer.parseInt(System.getProperty("play")));
            host.pump();
            // Advancing the main looper by two seconds lets delayed UI updates, such as the
            // elapsed time, run before the player line is printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // This line runs even without -Dplay, so it then prints whatever state the service is in
        // when no row was tapped.
        System.out.println("  player: " + host.service(AudioService.class).getState()
                           + ", now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                           + ", time: " + ((TextView) screen.findViewById(R.id.time_current)).getText());
        if (System.getProperty("info") != null) {
            Dialog dialog = host.trackInfo(screen, Integer.parseInt(System.getProperty("info")));
            System.out.println("== dialog: " + screen.getString(R.string.track_info_dialog_title));
            for (int id : new int[]{ R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                                     R.id.shoutcast_text, R.id.description_text }) {
                TextView text = (TextView) dialog.findViewById(id);
                // Hidden or empty fields are skipped, so only the fields the dialog filled are
                // printed. Line breaks inside a value are indented so they stay under the dialog
                // heading.
                if (text.getVisibility() == View.VISIBLE && text.getText().length() > 0) {
                    System.out.println("  " + text.getText().toString().replace("\n", "\n  "));
                }
            }
        }
        View root = screen.getWindow().getDecorView();
        // The decor view is not sized by any real window here. It is measured and laid out by hand
        // at exactly 480x800, the size of the bitmap, and without this it would draw at zero size.
        // NATIVE graphics mode makes the drawn pixels real.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + station + ".png");
        // mkdirs creates target/screenshots on the first run, and its return value is ignored.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }
}
