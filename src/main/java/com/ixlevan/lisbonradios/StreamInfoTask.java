/*
 * Runs one status request per task on a background thread. doInBackground turns the stream address
 * into its status page address, reads the page, strips its tags and parses it. On failure, fail
 * records the address and code and returns the empty status. onPostExecute then calls onError when
 * something was recorded, and always calls onTrackInfo, so the listener gets a non-null status
 * either way.
 */
package com.ixlevan.lisbonradios;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, 7.html beside the stream's address, and hands the parsed
 * status to its listener on the main thread. A failure first reports the address with a code,
 * then delivers TrackInfo2.empty(). Codes: -1 the server answers no status page, -3 the page is
 * not a status page (both mean the address never will have one), -2 the server could not be
 * reached (may pass).
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo2> {
    public interface TrackListener {
        void onTrackInfo(TrackInfo2 info);

        void onError(String url, int code);
    }

    static final int NO_STATUS_PAGE = -1;
    static final int UNREACHABLE = -2;
    static final int NOT_A_STATUS_PAGE = -3;

    private final TrackListener listener;
    /**
     * Written on the background thread by fail and read in onPostExecute on the main thread; they
     * stay unset on success, so onError is skipped.
     */
    private String failedUrl;
    private int errorCode;

    public StreamInfoTask(TrackListener listener) {
        this.listener = listener;
    }

    /** the status page of a stream: the last part of its path becomes 7.html */
    static String statusUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        String path = url.getPath();
        return new URL(url, path.substring(0, path.lastIndexOf('/') + 1) + "7.html").toString();
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        String streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(statusUrl(streamUrl)).openConnection();
            // SHOUTcast v1 servers send the page, not the audio, only to a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any code but 200, other 2xx codes included, counts as no status page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(streamUrl, NO_STATUS_PAGE);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // A cancelled task stops reading; AsyncTask then calls onCancelled instead of
            // onPostExecute, so the listener hears nothing.
            while (!isCancelled() && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The bytes are decoded as UTF-8 whatever the server declares;
            // "<body>12,1,40,100,9,128,Song</body>" becomes "12,1,40,100,9,128,Song".
            TrackInfo2 info = TrackInfo2.parse(out.toString("UTF-8").replaceAll("<[^>]*>", ""));
            return info != null ? info : fail(streamUrl, NOT_A_STATUS_PAGE);
        } catch (IOException e) {
            return fail(streamUrl, UNREACHABLE);
        } finally {
            // Disconnecting in finally also covers the early returns through fail.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private TrackInfo2 fail(String url, int code) {
        failedUrl = url;
        errorCode = code;
        return TrackInfo2.empty();
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (failedUrl != null) {
            listener.onError(failedUrl, errorCode);
        }
        listener.onTrackInfo(info);
    }
}
