/*
 * Builds the host around one Robolectric test. The constructor clears the local broadcast
 * singleton, starts the shared HTTP server once, teaches the shadow player and metadata reader
 * about the test track, and binds AudioService. Tests then open station screens and drive rows and
 * context menus. They call waitFor or pump, which idle the main looper and run every service the
 * app starts on cached service instances until a condition holds.
 */
package com.ixlevan.lisbonradios;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host side of the app under Robolectric: the station server stand-in, the media the host's
 * player knows, and the services that the app starts and binds, run as Android would run them.
 */
final class AppHost {
    /**
     * Static, so one server serves every test in the JVM; restartServer replaces it.
     */
    private static StationServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    /**
     * One instance per service class, so started intents and the binding reach the same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    AppHost() throws Exception {
        // each test has a new application: the app's broadcasts start with no receivers of earlier tests
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Started only on first use; the constructor's later fetch of TRACK_URL needs it running.
        if (server == null) {
            server = StationServer.start(StationServer.port());
        }
        // the host's player: every address plays, a live stream for ten minutes
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // An asset's data source is keyed by its offset alone, so the one registered below and the
        // one the app builds from the same asset descriptor match.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // the host's media reader: the tags of the tagged file, as served and as the asset
        readTags(DataSource.toDataSource(TRACK_URL, new HashMap<String, String>()), fetch(new URL(TRACK_URL).openStream()));
        // openFd works only for an asset stored uncompressed in the package.
        AssetFileDescriptor afd = app.getAssets().openFd(ASSET);
        readTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                 fetch(afd.createInputStream()));
        // The service is created here and its binder registered, so the app's bindService gets
        // this same instance.
        AudioService audioService = service(AudioService.class);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                                                           audioService.onBind(new Intent()));
    }

    static final String TRACK_URL = "http://localhost:18017/files/track.mp3";
    static final String ASSET = "Radio173871/radio_playlist_1/track.mp3";

    /**
     * Reads the whole stream into memory and closes it.
     */
    private static byte[] fetch(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** hands the ID3v2.3 text frames of an audio file to the host's metadata reader */
    private static void readTags(DataSource source, byte[] file) {
        // The ID3v2 tag size in header bytes 6 to 9 is syncsafe, seven bits per byte: bytes
        // 0,0,2,1 give 2<<7 | 1 = 257, so the frames end at 267.
        int end = 10 + ((file[6] & 0x7f) << 21 | (file[7] & 0x7f) << 14 | (file[8] & 0x7f) << 7 | (file[9] & 0x7f));
        // Stops at the first zero byte, where padding starts, or when no full 10-byte frame header
        // fits.
        for (int at = 10; at + 10 < end && file[at] != 0; ) {
            String id = new String(file, at, 4);
            // ID3v2.3 frame sizes are plain big-endian 32-bit numbers; the header is 4 id bytes, 4
            // size bytes and 2 flag bytes.
            int size = (file[at + 4] & 0xff) << 24 | (file[at + 5] & 0xff) << 16 | (file[at + 6] & 0xff) << 8 | (file[at + 7] & 0xff);
            // at + 10 is the text encoding byte, so the text is the next size - 1 bytes, decoded
            // with the platform charset.
            String text = new String(file, at + 11, size - 1).trim();
            int key = id.equals("TIT2") ? MediaMetadataRetriever.METADATA_KEY_TITLE
                      : id.equals("TPE1") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                      : id.equals("TALB") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                      : id.equals("TYER") ? MediaMetadataRetriever.METADATA_KEY_YEAR : -1;
            // Frames other than TIT2, TPE1, TALB and TYER are skipped.
            if (key != -1) {
                ShadowMediaMetadataRetriever.addMetadata(source, key, text);
            }
            at += 10 + size;
        }
    }

    /** opens a station screen and waits for its rows */
    <A extends Activity> ActivityController<A> open(Class<A> station, Intent intent) throws Exception {
        // setup takes the activity through create, start and resume, and makes it visible.
        ActivityController<A> controller = Robolectric.buildActivity(station, intent).setup();
        RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recycler);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        // A fixed 480 by 4000 layout creates view holders for the rows that fit, which tapRow
        // needs; a row outside it has no holder.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        return controller;
    }

    /** a tap on a row */
    static void tapRow(Activity station, int row) {
        RecyclerView rows = (RecyclerView) station.findViewById(R.id.recycler);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /** the context menu that a long press on a row builds; its items know their group and row */
    static List<MenuItem> contextMenu(PlaylistAdapter.ContextMenuListener station, int row) {
        List<MenuItem> items = new ArrayList<>();
        // Only the four-argument add is recorded, with the group from the first argument and the
        // id from the second; other calls return the proxy where their return type allows, else
        // null.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(
            ContextMenu.class.getClassLoader(), new Class<?>[]{ ContextMenu.class }, (proxy, method, args) -> {
                if (method.getName().equals("add") && args.length == 4) {
                    RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
                    item.setGroupId((Integer) args[0]);
                    items.add(item);
                    return item;
                }
                return method.getReturnType().isInstance(proxy) ? proxy : null;
            });
        station.onCreateItemContextMenu(menu, row);
        return items;
    }

    /** long-press Track info on a row, then wait for the info dialog */
    Dialog trackInfo(Activity station, int row) throws Exception {
        station.onContextItemSelected(inGroup(contextMenu((PlaylistAdapter.ContextMenuListener) station, row), 6));
        // The progress dialog is skipped, so this waits for the info dialog itself to show.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                      && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                      && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Robolectric prepares a shown dialog only when it creates it: let the next one be made anew
        station.removeDialog(2);
        return dialog;
    }

    /**
     * The first item of the group, or null.
     */
    static MenuItem inGroup(List<MenuItem> items, int group) {
        for (MenuItem item : items) {
            if (item.getGroupId() == group) {
                return item;
            }
        }
        return null;
    }

    /**
     * Starts a fresh server on the same port and makes it the shared one.
     */
    static void restartServer() throws IOException {
        server = StationServer.start(StationServer.port());
    }

    static StationServer server() {
        return server;
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        // Created and run through onCreate only on the first request for this host.
        Service service = services.get(type);
        if (service == null) {
            ServiceController<S> controller = Robolectric.buildService(type);
            service = controller.create().get();
            services.put(type, service);
        }
        return (S) service;
    }

    /** runs what the app has started and posted until nothing more is started */
    void pump() throws Exception {
        // At most 50 rounds, which bounds services that keep starting services.
        for (int round = 0; round < 50; round++) {
            // Posted main-thread work runs first, since it may start a service.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Service service = service((Class<Service>) type);
            // Each delivery gets the next start id, beginning at 1.
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // IntentService runs onHandleIntent on its own thread's looper, reached here by
                // reflection, so idling that looper runs the queued work now.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
        }
    }

    /** waits for work on other threads, running the main thread's messages meanwhile */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 15 s, pumping between checks and once more after the
        // condition holds.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            pump();
            Thread.sleep(20);
        }
        pump();
    }
}
