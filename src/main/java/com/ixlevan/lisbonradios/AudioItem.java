/*
 * Items cross between components as Parcelables, so writeToParcel and the Parcel constructor must
 * keep the same field order. isSameAs decides identity from type, uri and title, and the shared
 * EMPTY placeholder never matches anything, not even itself.
 */
package com.ixlevan.lisbonradios;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its address and what kind of track it is, with the text the lists and
 * the track-info dialog show.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track that the stations' track-type arrays name.
     */
    public enum TrackType {
        /** a live stream; its server answers a status page */
        STREAM,
        /** a .pls or .m3u file that the playlist manager expands into streams */
        PLAYLIST,
        /** a remote audio file, which may be downloaded into the cache */
        FILE,
        /** a file in the app's assets, under the playlist's folder */
        ASSET;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** "stream", "playlist", "file" or "asset", as written in the arrays; anything else is a file. */
        public static TrackType parse(String name) {
            for (TrackType type : values()) {
                // Each lowercased constant name is compared with the input as given, so "Stream"
                // or null falls through to FILE.
                if (type.name().toLowerCase(Locale.US).equals(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String composer;
    public String trackTitle;
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // valueOf throws on a name that is not a TrackType constant; writeToParcel writes
        // type.name().
        type = TrackType.valueOf(in.readString());
    }

    /** A placeholder that is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** true when the item has a remote address worth adding to the share text */
    public boolean hasUrl() {
        // Assets are excluded even when they have a uri.
        return type != TrackType.ASSET && uri != null && uri.length() > 0;
    }

    public boolean isSameAs(AudioItem other) {
        // A null uri or title matches only null; description and the tag fields are not compared.
        return other != null && this != EMPTY && other != EMPTY && type == other.type
               && (uri == null ? other.uri == null : uri.equals(other.uri))
               && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Static form that accepts a null a; null on either side gives false.
        return a != null && a.isSameAs(b);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match AudioItem(Parcel): uri, title, description, artist, album, year,
        // then the type name.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
