/*
 * Covers everything a client does with cache items by key or path: switching to and merging saved
 * maps, starting, requesting and cancelling downloads, deleting stored files, and reading or
 * setting an item's state, progress and stored flag.
 */
package com.ixlevan.lisbonradios;

import android.app.PendingIntent;

/**
 * The calls a bound client can make on AudioCacheService (the activities hold their cache handle
 * as this type).
 */
public interface AudioCacheApi
{
    void switchTo(String key);

    void mergeAndDelete(String key);

    boolean download(String path, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean requestDownload(String path);

    void cancelDownload(String path);

    boolean deleteCached(String key);

    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    String getItemPath(String key);

    void setItemState(String key, CacheItem.CacheState state);

    void setItemProgress(String key, int progress);

    void setItemFlag(String key, boolean flag);
}
