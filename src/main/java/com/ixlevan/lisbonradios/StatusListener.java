package com.ixlevan.lisbonradios;

/**
 * Told of every change an AudioCacheMap makes to one of its items. AudioCacheService uses it as
 * its "unsaved changes" marker and relays it as the STATUS_CHANGE broadcast.
 */
public interface StatusListener
{
    /**
     * @param key   the item's key (the track's URI)
     * @param state the item's state after the change
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
