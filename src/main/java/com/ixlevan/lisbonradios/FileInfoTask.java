/*
 * Reads title, artist, album and year through MediaMetadataRetriever in doInBackground and passes
 * them, or null, to the callback from onPostExecute. Any RuntimeException while opening the source
 * gives null, and the retriever is released whatever happens.
 */
package com.ixlevan.lisbonradios;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file, given by its path or its http address, and hands them to its
 * callback on the main thread.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final InfoCallback callback;

    public FileInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Static and package-visible; a tag the file lacks is left null, as extractMetadata returns
     * it.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first argument is read; an http or https address goes through the
            // header-map overload, anything else is taken as a local path.
            String uri = uris[0];
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
