/*
 * Keeps a list of AudioItem with a current index, where -1 means no track, and moves that index by
 * the repeat and shuffle rules. PlaylistExpander builds a Playlist either straight from resource
 * arrays or by downloading .pls and .m3u files and turning their entries into stream items;
 * another thread can cancel it through its state. PlaylistLoader writes a playlist to an
 * app-private JSON file and reads it back along with the saved timestamp.
 */
package com.ixlevan.lisbonradios;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks, with the current track and the repeat and shuffle modes that the
 * player follows.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** why the player moves on: the user asked, or the track ended */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    private static final Random RANDOM = new Random();

    /** the owner activity's class name */
    public String id;
    /** the assets folder of the list's asset tracks */
    public String folder = "";
    public String title;
    public String name;
    public String description;
    public String category;
    public String author;
    public String imageUrl;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor's list is kept as is, not copied; build hands in a fresh copy, and save
     * reads it directly.
     */
    private final List<AudioItem> items;
    /**
     * setCurrentIndex, next and previous keep this either -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** null for an index out of range */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index out of range, e.g. 5 in a list of 3, is stored as -1 rather than rejected.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, so a "not found" from indexOf never matches an empty
        // selection.
        return index != -1 && index == currentIndex;
    }

    /** the track's address, the key it has in the audio cache */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri skips the loop and gives -1; when addresses repeat, the first match wins.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. A track that ends by itself repeats under ONE_TRACK, and at the
     * end of the list the index becomes -1 unless ALL_TRACKS starts it over; a user's request
     * always wraps around.
     */
    public void next(AdvanceReason reason) {
        // Traced with 3 tracks in SEQUENTIAL order at index 2: AUTOMATIC with OFF gives -1,
        // AUTOMATIC with ALL_TRACKS or any MANUAL gives 0, and AUTOMATIC with ONE_TRACK keeps 2.
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            int index;
            do {
                index = RANDOM.nextInt(items.size());
            } while (index == currentIndex);
            currentIndex = index;
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else {
            currentIndex = (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
        }
    }

    /** Moves to the track before, from the first one to the last. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else {
            // From 0 or from -1 it goes to the last track, e.g. 4 in a list of 5; repeat modes
            // play no part here.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /** the same station's list, whatever object holds it */
    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only: lists with null ids never match, not even a list with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Called before lists are compared; the comparison needs nothing set up, so this only stands
     * where the stations call it.
     */
    public static void prepare() {
    }

    /** true when a track type is a playlist file that has to be fetched and expanded */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Pairs are scanned only up to the shorter array, so a PLAYLIST type beyond the last file
        // entry is ignored; the files array is read only for its length.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private static String at(String[] values, int index) {
        // A missing or too short array yields "" for that entry, so fewer titles than files still
        // builds every item.
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Builds a playlist: from a station's four resource arrays, as the stations do, or from the
     * arrays with each .pls and .m3u entry fetched and replaced by the streams it lists, as the
     * playlist managers do. Expanding runs on the caller's thread and can be cancelled from
     * another.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until expand starts; RUNNING then ends as DONE or FAILED, except that a
         * CANCELLED set during expand is never overwritten by it.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** becomes the playlist's folder */
        public String path = "";
        /** becomes the playlist's id */
        public String id;
        public String title;
        public String description;
        public String category;
        public String author;
        public String imageUrl;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by addTracks and expand in call order; neither clears it, so using both appends.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() runs on another thread than expand and must see the live
         * connection.
         */
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        /** for a playlist manager: the list's id, and the name its skeleton carries (its folder) */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.path = name != null ? name : "";
        }

        public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesId);
            String[] titles = resources.getStringArray(titlesId);
            String[] descriptions = resources.getStringArray(descriptionsId);
            String[] types = resources.getStringArray(typesId);
            // One item per file entry; addTracks fetches nothing and leaves the state PENDING,
            // which build accepts.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.parse(at(types, i))));
            }
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            try {
                // state is checked before each entry, so a cancel stops at the next one; an
                // IOException from any entry fails the whole expansion, even after earlier entries
                // added items.
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i));
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        expandEntry(files[i], at(titles, i), at(descriptions, i));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            } catch (IOException e) {
                // When cancel disconnected the fetch, the resulting IOException lands here with
                // the state already CANCELLED, so it stays CANCELLED rather than FAILED.
                if (state == State.RUNNING) {
                    state = State.FAILED;
                }
            }
            return this;
        }

        /** adds the streams that a .pls or .m3u file lists */
        private void expandEntry(String url, String title, String description) throws IOException {
            String text = fetch(url);
            List<String> uris = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // Read as PLS when the address contains .pls or the text starts with [playlist],
            // ignoring case; anything else is read as M3U.
            if (url.toLowerCase().contains(".pls") || text.trim().toLowerCase().startsWith("[playlist]")) {
                for (String line : text.split("\r?\n")) {
                    String[] pair = line.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].toLowerCase().startsWith("file")) {
                        // FileN and TitleN are 1-based, and both lists are padded with nulls up to
                        // N so entries may come in any order: File2=b before File1=a gives [null,
                        // b], then [a, b]. A gap such as File1 and File3 leaves a null slot that
                        // is skipped below.
                        int n = Integer.parseInt(pair[0].substring(4).trim());
                        while (uris.size() < n) {
                            uris.add(null);
                            names.add(null);
                        }
                        uris.set(n - 1, pair[1].trim());
                    } else if (pair.length == 2 && pair[0].toLowerCase().startsWith("title")) {
                        int n = Integer.parseInt(pair[0].substring(5).trim());
                        // Either branch pads both lists together, so they always have equal length
                        // and names.get(i) below always has a slot.
                        while (names.size() < n) {
                            uris.add(null);
                            names.add(null);
                        }
                        names.set(n - 1, pair[1].trim());
                    }
                }
            } else {
                String name = null;
                for (String line : text.split("\r?\n")) {
                    line = line.trim();
                    // An #EXTINF line names the next address line with the text after its first
                    // comma, e.g. "#EXTINF:-1,Radio" gives "Radio"; other lines starting with #
                    // are skipped.
                    if (line.startsWith("#EXTINF")) {
                        int comma = line.indexOf(',');
                        name = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        uris.add(line);
                        names.add(name);
                        name = null;
                    }
                }
            }
            boolean added = false;
            for (int i = 0; i < uris.size(); i++) {
                if (uris.get(i) != null) {
                    String name = names.get(i);
                    // An entry without its own name takes the title of the playlist entry it came
                    // from; all expanded entries share its description and are typed STREAM.
                    items.add(new AudioItem(uris.get(i), name != null && name.length() > 0 ? name : title, description,
                                            AudioItem.TrackType.STREAM));
                    added = true;
                }
            }
            // A file listing no address counts as a failure, and so fails the whole expansion.
            if (!added) {
                throw new IOException("No stream in " + url);
            }
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Published in the field so cancel() on another thread can disconnect it and cut short
            // a blocked read; the finally clears it.
            connection = conn;
            try {
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // Only 200 is accepted; any other status, other 2xx codes included, fails this
                // entry.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are rejoined with a newline, so the caller's split sees the same
                        // lines whatever line ends the server used.
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                return text.toString();
            } finally {
                conn.disconnect();
                connection = null;
            }
        }

        public void cancel() {
            state = State.CANCELLED;
            // Read into a local because fetch may clear the field at the same moment; the state is
            // set first so expand sees the cancel even when no connection is open.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** the playlist, or null when expanding failed or was cancelled */
        public Playlist build() {
            // PENDING, RUNNING and DONE all build from the items gathered so far, and the items
            // are copied, so later additions do not reach the playlist. path serves as folder and
            // name, and as title when none is set; the current index starts at -1.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.folder = path;
            playlist.name = path;
            playlist.title = title != null ? title : path;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Saves a playlist to a json file in the app's files, stamped with the time of saving, and
     * loads it back.
     */
    public static class PlaylistLoader {
        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED while load runs, in which case
         * load drops what it read.
         */
        public volatile StoreState state = StoreState.PENDING;
        /** when the loaded file was saved, in milliseconds */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        public void load(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            FileInputStream in = context.openFileInput(filename);
            try {
                JSONObject json = new JSONObject(readAll(in));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // uri, title and description become "" when absent; a type name unknown to
                    // TrackType makes valueOf throw IllegalArgumentException, which fails the
                    // whole load.
                    AudioItem item = new AudioItem(o.optString("uri"), o.optString("title"), o.optString("description"),
                                                   AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.folder = json.optString("folder", "");
                loaded.title = json.optString("title", null);
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                loaded.author = json.optString("author", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                // Goes through setCurrentIndex, so a saved index beyond the loaded items becomes
                // -1.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                // Required, like items and each item's type: without it getLong throws
                // JSONException and the load fails.
                timestamp = json.getLong("timestamp");
                // Only a load still RUNNING publishes its result; if another thread set CANCELLED
                // meanwhile, the playlist just read is dropped and the state stays CANCELLED.
                if (state == StoreState.RUNNING) {
                    playlist = loaded;
                    state = StoreState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            } finally {
                in.close();
            }
        }

        /**
         * Ignores the context; null until a load succeeds, unless a playlist was given to the
         * constructor.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs a playlist from the constructor or an earlier load; loadMode and playbackState are
         * not written, so a reload gets their defaults.
         */
        public void save(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                // In org.json, put with a null value removes the key, so unset fields are simply
                // absent and come back as null through the null defaults in load.
                json.put("id", playlist.id);
                json.put("folder", playlist.folder);
                json.put("title", playlist.title);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("type", item.type.name());
                    array.put(o);
                }
                json.put("items", array);
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            }
        }

        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // All bytes are gathered before decoding, so a UTF-8 character split between two reads
            // still decodes whole.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
