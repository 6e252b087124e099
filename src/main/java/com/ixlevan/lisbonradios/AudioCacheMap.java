/*
 * Every change goes through update (or putRead while loading). The key's CacheItem is replaced
 * under the items lock and moved to the young end, and evictions are collected at the same time.
 * Listener calls and file deletions happen only after the lock is released. writeTo and readFrom
 * define the file format that AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share, and
 * mergeFrom folds one map into another.
 */
package com.ixlevan.lisbonradios;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: what is known of each track (by its URI), where its file goes and whether it is
 * stored there.
 *
 * <p>Items are kept in the order of their last change. When an added item takes the map past
 * maxItems, the least recently changed items are dropped with their files, and
 * fileRemovalListener hears of each file.
 *
 * <p>Every change is reported to statusListener, from the thread that made it. The map is
 * thread-safe: the saver writes it on its own thread while the service changes it.
 *
 * <p>File paths are {@link #getDirectory()} plus a name made from the key, so the same key always
 * gets the same file. The directory is NetworkUtils' cache directory (set by NetworkUtils.init,
 * which AudioCacheService calls), so the map needs no Context.
 */
public class AudioCacheMap
{
    /** A sentinel map: it tracks nothing and ignores every change. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface FileRemovalListener
    {
        void onFileRemoved(String key, String path, boolean success);
    }

    private static final String TEMP_SUFFIX = ".part";

    /**
     * Both listener fields are volatile so they can be set from another thread; each use reads the
     * field once into a local before calling it.
     */
    public volatile FileRemovalListener fileRemovalListener;

    public volatile StatusListener statusListener;

    private final int maxItems;

    /** insertion order = order of last change; the eldest comes first */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * @param maxItems how many items the map keeps; 0 or less means no limit
     */
    public AudioCacheMap(int maxItems, FileRemovalListener fileRemovalListener)
    {
        this.maxItems = maxItems;
        this.fileRemovalListener = fileRemovalListener;
    }

    /** true when the key has an item (in any state) */
    public boolean isTracked(String key)
    {
        if (key == null) {
            return false;
        }
        synchronized (items) {
            return items.containsKey(key);
        }
    }

    /** true when the key's track is stored, i.e. its item is flagged as having its file */
    public boolean contains(String key)
    {
        return getItem(key).cached;
    }

    /** never null: an unknown key gives CacheItem.empty() */
    public CacheItem getItem(String key)
    {
        CacheItem item = null;
        if (key != null) {
            synchronized (items) {
                item = items.get(key);
            }
        }
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key)
    {
        return getItem(key).state;
    }

    /** Sets the state, adding the item when the key is new. */
    public void setState(String key, CacheItem.CacheState state)
    {
        update(key, state, null, null, null, null);
    }

    /** Sets the "stored" flag, adding the item when the key is new. */
    public void setFlag(String key, boolean flag)
    {
        update(key, null, flag, null, null, null);
    }

    public void setProgress(String key, int progress)
    {
        update(key, null, null, null, progress, null);
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState state)
    {
        update(key, state, null, null, progress, null);
    }

    /**
     * Records a finished download in one change: stored, DOWNLOADED, its file at path.
     */
    void setDownloaded(String key, String path)
    {
        // An empty path becomes null, so the item keeps its existing file name. The temp path is
        // cleared to "" because the download has finished.
        update(key, CacheItem.CacheState.DOWNLOADED, true, path != null && path.length() > 0 ? path : null, null, "");
    }

    public void setTempPath(String key, String tempPath)
    {
        // A null temp path becomes "", because passing null to update would mean keep the old
        // value.
        update(key, null, null, null, null, tempPath != null ? tempPath : "");
    }

    public String getTempPath(String key)
    {
        return getItem(key).tempPath;
    }

    /** The path a download of the key writes to before it is complete: its file plus ".part". */
    public String createTempPath(String key)
    {
        String path = getPath(key);
        // For example, /dir/abc_song.mp3 gives /dir/abc_song.mp3.part. An empty path stays ""
        // rather than becoming ".part".
        return path.length() > 0 ? path + TEMP_SUFFIX : "";
    }

    /**
     * The file of a key: the one its item records, else a name made from the key under
     * getDirectory(). Given a path that is no key (such as a CacheItem.fileName), the path itself.
     * "" for an empty key.
     */
    public String getPath(String key)
    {
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = null;
        synchronized (items) {
            item = items.get(key);
        }
        // A file name recorded on the item wins over the computed one.
        if (item != null && item.fileName.length() > 0) {
            return item.fileName;
        }
        // A key that starts with "/" is treated as a path and returned unchanged instead of being
        // hashed into the cache directory.
        if (key.startsWith("/")) {
            return key;
        }
        return new File(getDirectory(), fileNameFor(key)).getAbsolutePath();
    }

    public String getDirectory()
    {
        return NetworkUtils.getCacheDirectory();
    }

    /**
     * Takes in every item of another map. Where both know a key, the other map's item wins (it is
     * the newer one).
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // The this == EMPTY check keeps the sentinel empty, and other == this stops a map merging
        // into itself.
        if (other == null || other == this || this == EMPTY) {
            return;
        }
        // The other map is snapshotted before this map's lock is taken, so the two maps' locks are
        // never held together.
        List<Map.Entry<String, CacheItem>> incoming = other.snapshot();
        List<Map.Entry<String, CacheItem>> changed = new ArrayList<>();
        List<Map.Entry<String, CacheItem>> evicted;
        synchronized (items) {
            for (Map.Entry<String, CacheItem> entry : incoming) {
                String key = entry.getKey();
                // Remove-then-put moves an existing key to the young end in incoming order; put
                // alone would keep the key's old position.
                items.remove(key);
                items.put(key, entry.getValue());
                changed.add(entry);
            }
            // Eviction runs once after the whole merge. The incoming items are now youngest, so
            // local items go first: with maxItems 3, local a, b, c and incoming d, e, the order a,
            // b, c, d, e loses a and b.
            evicted = evictLocked();
        }
        // Notifications and file deletions run after the lock is released, so listener code never
        // runs while the lock is held.
        for (Map.Entry<String, CacheItem> entry : changed) {
            notifyChanged(entry.getKey(), entry.getValue().state);
        }
        removeFiles(evicted);
    }

    /** Writes the map; readFrom reads it back. */
    void writeTo(OutputStream stream) throws IOException
    {
        // Writes from a snapshot, so the lock is not held during I/O. The format is a count, then
        // for each item its key, state name, flag, file name, progress and temp path. writeUTF
        // throws if a string encodes to more than 65535 bytes.
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
            out.writeUTF(item.tempPath);
        }
        out.flush();
    }

    /** Reads a map written by writeTo, without listeners. */
    static AudioCacheMap readFrom(InputStream stream, int maxItems) throws IOException
    {
        DataInputStream in = new DataInputStream(stream);
        int count = in.readInt();
        AudioCacheMap map = new AudioCacheMap(maxItems, null);
        // Fields are read in exactly writeTo's order; a stream that ends early raises
        // EOFException.
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            // An unknown state name is read as NONE rather than failing the load.
            CacheItem.CacheState state = parseState(in.readUTF());
            boolean cached = in.readBoolean();
            String fileName = in.readUTF();
            int progress = in.readInt();
            String tempPath = in.readUTF();
            // Items arrive eldest first, so the saved order becomes the map's order. If there are
            // more items than maxItems, putRead drops the eldest without deleting their files.
            map.putRead(key, new CacheItem(state, cached, fileName, progress, tempPath));
        }
        return map;
    }

    private static CacheItem.CacheState parseState(String name)
    {
        for (CacheItem.CacheState state : CacheItem.CacheState.values()) {
            if (state.name().equals(name)) {
                return state;
            }
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Changes one item in a single step, adding it when the key is new; a null argument keeps
     * that field. A new item's file is the key's computed path.
     */
    private void update(String key, CacheItem.CacheState state, Boolean cached, String fileName,
                        Integer progress, String tempPath)
    {
        // A null key, an empty key or the EMPTY sentinel makes every setter a no-op.
        if (key == null || key.length() == 0 || this == EMPTY) {
            return;
        }
        CacheItem item;
        List<Map.Entry<String, CacheItem>> evicted;
        synchronized (items) {
            // Removed first so the re-put lands at the young end.
            CacheItem old = items.remove(key);
            if (old == null) {
                // getPath runs after the remove, so a new item's file is the key's computed path,
                // or the key itself when it starts with "/".
                old = new CacheItem(CacheItem.CacheState.NONE, false, getPath(key), 0, "");
            }
            item = new CacheItem(state != null ? state : old.state,
                                 cached != null ? cached : old.cached,
                                 fileName != null ? fileName : old.fileName,
                                 progress != null ? progress : old.progress,
                                 tempPath != null ? tempPath : old.tempPath);
            // re-inserting moves the key to the young end
            items.put(key, item);
            evicted = evictLocked();
        }
        // Called after the lock is released, with the state the item ended up with.
        notifyChanged(key, item.state);
        removeFiles(evicted);
    }

    /** Adds an item as read from a file, without telling anyone. */
    private void putRead(String key, CacheItem item)
    {
        synchronized (items) {
            items.remove(key);
            items.put(key, item);
            evictLocked();
        }
    }

    /** Drops the eldest items past maxItems. */
    private List<Map.Entry<String, CacheItem>> evictLocked()
    {
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // A maxItems of 0 or less disables eviction. The iterator starts at the eldest item, so
        // with maxItems 2 and keys a, b, c, only a is dropped.
        while (maxItems > 0 && items.size() > maxItems && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            // Copied into an immutable entry before it.remove(), because the list is used after
            // the lock is released.
            evicted.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue()));
            it.remove();
        }
        return evicted;
    }

    /** Deletes the files (and leftover temp files) of dropped items and reports each file. */
    private void removeFiles(List<Map.Entry<String, CacheItem>> evicted)
    {
        for (Map.Entry<String, CacheItem> entry : evicted) {
            CacheItem item = entry.getValue();
            // A leftover temp file is deleted without being reported.
            if (item.tempPath.length() > 0) {
                new File(item.tempPath).delete();
            }
            File file = item.fileName.length() > 0 ? new File(item.fileName) : null;
            // The listener hears only of files that existed; success is the result of delete().
            if (file != null && file.exists()) {
                boolean success = file.delete();
                FileRemovalListener listener = fileRemovalListener;
                if (listener != null) {
                    listener.onFileRemoved(entry.getKey(), item.fileName, success);
                }
            }
        }
    }

    private void notifyChanged(String key, CacheItem.CacheState state)
    {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    private List<Map.Entry<String, CacheItem>> snapshot()
    {
        synchronized (items) {
            // Copied while locked, so callers can iterate in eldest-first order without holding
            // the lock.
            return new ArrayList<Map.Entry<String, CacheItem>>(
                    new LinkedHashMap<>(items).entrySet());
        }
    }

    /**
     * A file name for a key: a digest of the whole key (so that different URIs never share a
     * file) and, for readability, the last segment of its path.
     */
    private static String fileNameFor(String key)
    {
        String name = key;
        int end = name.length();
        int q = name.indexOf('?');
        if (q >= 0) {
            end = q;
        }
        int h = name.indexOf('#');
        if (h >= 0 && h < end) {
            end = h;
        }
        name = name.substring(0, end);
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        // Every character outside letters, digits, '.', '_' and '-' becomes '_'.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            // Keeps the last 64 characters, so the extension survives the cut.
            name = name.substring(name.length() - 64);
        }
        String digest = digest(key);
        return name.length() > 0 ? digest + "_" + name : digest;
    }

    private static String digest(String key)
    {
        try {
            // Uses the first 8 bytes of the MD5 hash as 16 hex characters. If MD5 or UTF-8 is
            // unavailable, the key's hashCode in hex is used instead.
            byte[] bytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02x", bytes[i] & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            return Integer.toHexString(key.hashCode());
        }
    }
}
