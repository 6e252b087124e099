/*
 * Holds one cache entry in final fields: state, stored flag, stored path, progress and download
 * path. The constructor turns a null state into NONE and null strings into "", so readers never
 * get null, and empty() hands out one shared instance for unknown keys.
 */
package com.ixlevan.lisbonradios;

/**
 * An immutable snapshot of one AudioCacheMap entry. Later changes to the map make new snapshots;
 * one already handed out never changes.
 */
public final class CacheItem
{
    public enum CacheState
    {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED
    }

    /**
     * One instance is shared by every empty() caller; it cannot change, so sharing it is harmless.
     */
    private static final CacheItem EMPTY = new CacheItem(CacheState.NONE, false, "", 0, "");

    public final CacheState state;

    /** true when the track is stored, i.e. its file has been downloaded to fileName */
    public final boolean cached;

    /** the path of the stored file (whether or not it exists yet) */
    public final String fileName;

    /**
     * Stored as given; the constructor checks no range.
     */
    public final int progress;

    /** the path a running download writes to, or "" */
    public final String tempPath;

    CacheItem(CacheState state, boolean cached, String fileName, int progress, String tempPath)
    {
        this.state = state != null ? state : CacheState.NONE;
        this.cached = cached;
        this.fileName = fileName != null ? fileName : "";
        this.progress = progress;
        this.tempPath = tempPath != null ? tempPath : "";
    }

    /** The item of an unknown key: state NONE, not cached, no file. */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
