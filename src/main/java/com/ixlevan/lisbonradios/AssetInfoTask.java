/*
 * Each task handles one descriptor: doInBackground reads the tags through FileInfoTask.readTags,
 * and onPostExecute passes the result to the callback. That result is null whenever the retriever
 * throws.
 */
package com.ixlevan.lisbonradios;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets and hands them to its callback on the
 * main thread; the descriptor is closed afterwards.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used; any others are ignored.
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release comes before close, and both run whether the read succeeded or failed.
                retriever.release();
                afd.close();
            } catch (IOException ignored) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
