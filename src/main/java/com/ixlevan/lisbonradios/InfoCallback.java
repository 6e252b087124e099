/*
 * A single method; implementations must handle a null TrackInfo.
 */
package com.ixlevan.lisbonradios;

/**
 * Receives, on the main thread, the tags that FileInfoTask or AssetInfoTask read; null when the
 * file could not be read.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
