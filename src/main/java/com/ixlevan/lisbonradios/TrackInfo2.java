/*
 * Mutable holder of one status line. parse builds it from the page's comma-separated text or
 * returns null. empty() supplies one shared instance, with all counts 0 and an empty title, for
 * failures.
 */
package com.ixlevan.lisbonradios;

/**
 * A stream server's status, as its SHOUTcast status page /7.html gives it:
 * current listeners, stream status, peak, max and unique listeners, bitrate, and the song.
 */
public class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    public int currentListeners;
    /** non-zero while the source is on air */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Starts empty, so the shared empty instance and every parsed one have a non-null title.
     */
    private String songTitle = "";

    /** the one instance that stands for no status */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /**
     * Parses the body of a status page with its tags stripped; the song title, the last field,
     * may itself hold commas.
     *
     * @return null when the text does not have the seven fields
     */
    static TrackInfo2 parse(String text) {
        // The limit of 7 keeps later commas in the title: "5,1,9,100,4,128,A, B" gives the title
        // "A, B".
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackInfo2 info = new TrackInfo2();
            // Each number is trimmed first, so "5, 1" parses; any non-integer makes the whole
            // result null.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** never null */
    public String getSongTitle() {
        return songTitle;
    }
}
