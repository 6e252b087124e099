/*
 * Runs each download request on a worker from a cached thread pool, while the service keeps its
 * list of running Download objects on the main thread. onStartCommand either flags matching
 * downloads as cancelled or queues a new one. The worker streams the HTTP body into a temporary
 * file, broadcasts progress and outcome, then posts its own removal back to the main thread. The
 * service stops itself with the latest start id once that list is empty, and onDestroy flags every
 * download and shuts the pool down with shutdownNow.
 */
package com.ixlevan.lisbonradios;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URI to a file with HTTP GET: the body goes to TO_PATH + ".part", which is renamed to
 * TO_PATH once complete, so TO_PATH only ever holds a whole file.
 *
 * <p>Each request runs on its own worker thread. A CANCEL request is handled at once (in
 * onStartCommand) and stops every running download of its FROM_URI; the partial file is removed.
 *
 * <p>Broadcasts (local, CATEGORY_DEFAULT) DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR. Each carries every extra of its request (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY, AUTOPLAY_INTENT, ...); PROGRESS adds PROGRESS_BYTES and TOTAL_BYTES (-1 when the
 * server gives no length), ERROR adds ERROR_MESSAGE.
 */
public class FileDownloader extends Service
{
    private static final String PREFIX = "com.ixlevan.lisbonradios.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String TEMP_SUFFIX = ".part";
    /**
     * A stalled server ends in an IOException, reported as ERROR, after 15 s without a connection
     * or 30 s without data.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    /**
     * At most one PROGRESS broadcast per half second however small the chunks: with a chunk every
     * 100 ms, about every fifth one is broadcast.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** The running downloads; touched on the main thread only. */
    private final List<Download> downloads = new ArrayList<>();

    private ExecutorService executor;
    private Handler mainHandler;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * stopSelf(int) with the newest start id stops the service only if no newer start request has
     * arrived since.
     */
    private int lastStartId;

    @Override
    public void onCreate()
    {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        executor = Executors.newCachedThreadPool();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        lastStartId = startId;
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancel(intent.getStringExtra(EXTRA_FROM_URI));
            } else {
                start(intent);
            }
        }
        // Runs after a cancel or a null intent too, so a request that starts nothing still lets an
        // idle service stop; after start the list is non-empty and nothing stops.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Each flagged download leaves its loop at its next read; shutdownNow then interrupts the
        // workers.
        for (Download download : downloads) {
            download.cancel();
        }
        downloads.clear();
        executor.shutdownNow();
        super.onDestroy();
    }

    private void start(Intent request)
    {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        // Added before its worker starts, so a CANCEL that arrives right after finds it.
        final Download download = new Download(request, fromUri, toPath);
        downloads.add(download);
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    download.run();
                } finally {
                    // Removal is posted to the main thread so the list stays single-threaded, and
                    // it sits in finally so even a run that throws is removed and the service can
                    // stop.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            downloads.remove(download);
                            stopIfIdle();
                        }
                    });
                }
            }
        });
    }

    private void cancel(String fromUri)
    {
        // Without a FROM_URI nothing is cancelled; every download of the same address is flagged,
        // not just the first.
        if (fromUri == null) {
            return;
        }
        for (Download download : downloads) {
            if (download.fromUri.equals(fromUri)) {
                download.cancel();
            }
        }
    }

    private void stopIfIdle()
    {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    /**
     * extras are key/value pairs: a Long stays a long extra, anything else becomes its
     * String.valueOf text, and a trailing key without a value is skipped. The request's extras go
     * in first, so an added key of the same name overrides them; e.g. (EXTRA_PROGRESS_BYTES,
     * 4096L, EXTRA_TOTAL_BYTES, -1L) adds two long extras.
     */
    private void broadcast(Intent request, String name, Object... extras)
    {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        for (int i = 0; i + 1 < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof Long) {
                intent.putExtra((String) extras[i], (Long) value);
            } else {
                intent.putExtra((String) extras[i], String.valueOf(value));
            }
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /** One request, run on a worker thread. */
    private final class Download
    {
        final Intent request;
        final String fromUri;
        final String toPath;
        /**
         * Written by cancel() on the main thread and read by the worker; volatile so the worker
         * sees the change without locking.
         */
        volatile boolean cancelled;

        Download(Intent request, String fromUri, String toPath)
        {
            this.request = request;
            this.fromUri = fromUri;
            this.toPath = toPath;
        }

        /** Called on the main thread: the worker sees the flag at its next read. */
        void cancel()
        {
            cancelled = true;
        }

        void run()
        {
            File target = new File(toPath);
            File temp = new File(toPath + TEMP_SUFFIX);
            broadcast(request, "DOWNLOADING");
            String error = null;
            // complete, done and total outlive the try block because they choose and fill the
            // final broadcast.
            boolean complete = false;
            long done = 0;
            long total = -1;
            HttpURLConnection connection = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                File dir = target.getParentFile();
                // A target with no parent part skips this, and an existing directory never reaches
                // mkdirs; a failed mkdirs becomes an ERROR.
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Unable to create " + dir);
                }
                URLConnection urlConnection = new URL(fromUri).openConnection();
                // Only http and https addresses give an HttpURLConnection; any other scheme is
                // reported as ERROR.
                if (!(urlConnection instanceof HttpURLConnection)) {
                    throw new IOException("Not an HTTP address: " + fromUri);
                }
                HttpURLConnection conn = (HttpURLConnection) urlConnection;
                connection = conn;
                conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                conn.setReadTimeout(READ_TIMEOUT_MILLIS);
                conn.setInstanceFollowRedirects(true);
                String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
                // An empty ACCEPT_HEADER counts as absent, leaving the connection's default Accept
                // header.
                if (accept != null && accept.length() > 0) {
                    conn.setRequestProperty("Accept", accept);
                }
                // Checked before getResponseCode, which is what connects, so a download cancelled
                // while still queued never reaches the server.
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                int code = conn.getResponseCode();
                // Any status outside 200–299 fails, e.g. a 404 gives the message "HTTP 404"
                // followed by the server's reason phrase.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
                }
                String contentType = conn.getContentType();
                // Checked before any file is opened: with text/html in the list, "text/html;
                // charset=utf-8" is refused.
                if (isUnacceptable(contentType, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                    throw new IOException("Unacceptable content type " + contentType);
                }
                total = contentLength(conn);
                in = conn.getInputStream();
                out = new FileOutputStream(temp);
                byte[] buffer = new byte[16384];
                long lastProgress = 0;
                int n;
                // cancelled is tested before every read, so a cancel is seen after at most one
                // more read, which can block up to the 30 s read timeout.
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.elapsedRealtime();
                    // lastProgress starts at 0 and elapsedRealtime counts from boot, so the first
                    // chunk normally broadcasts at once.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcast(request, "PROGRESS", EXTRA_PROGRESS_BYTES, done, EXTRA_TOTAL_BYTES, total);
                    }
                }
                // Closed before the rename so every byte is written and the handle released; the
                // null keeps the finally block from closing it again.
                out.close();
                out = null;
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                // An older copy is removed first because renameTo can fail onto an existing file;
                // a failed delete leaves the old target untouched and reports ERROR.
                if (target.exists() && !target.delete()) {
                    throw new IOException("Unable to replace " + target);
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("Unable to rename " + temp + " to " + target);
                }
                complete = true;
            } catch (IOException | RuntimeException e) {
                // An exception without a message falls back to toString, so ERROR always carries
                // some text.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            } finally {
                closeQuietly(in);
                closeQuietly(out);
                if (connection != null) {
                    connection.disconnect();
                }
                // no partial file is left behind, whatever the outcome
                if (temp.exists()) {
                    temp.delete();
                }
            }
            // a cancel that comes after the file is complete is too late to matter
            if (complete) {
                // The last PROGRESS reports a whole file: when the server gave no length, total is
                // -1 and done is sent as both, e.g. 52000 of 52000.
                broadcast(request, "PROGRESS", EXTRA_PROGRESS_BYTES, done, EXTRA_TOTAL_BYTES, total >= 0 ? total : done);
                broadcast(request, "DOWNLOADED");
            } else if (cancelled) {
                broadcast(request, "CANCELLED");
            } else {
                broadcast(request, "ERROR", EXTRA_ERROR_MESSAGE, error != null ? error : "Download failed");
            }
        }
    }

    /**
     * Read as a long from the raw header, so lengths beyond the int range are kept; a missing or
     * non-numeric header gives -1.
     */
    private static long contentLength(HttpURLConnection conn)
    {
        String length = conn.getHeaderField("Content-Length");
        if (length != null) {
            try {
                return Long.parseLong(length.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    /** Matches the type without its parameters. */
    private static boolean isUnacceptable(String contentType, List<String> unacceptable)
    {
        if (contentType == null || unacceptable == null) {
            return false;
        }
        String type = contentType;
        int semi = type.indexOf(';');
        if (semi >= 0) {
            type = type.substring(0, semi);
        }
        type = type.trim().toLowerCase(Locale.US);
        return unacceptable.contains(type);
    }

    /**
     * Close failures are ignored because by then the download's outcome is already decided.
     */
    private static void closeQuietly(java.io.Closeable closeable)
    {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
