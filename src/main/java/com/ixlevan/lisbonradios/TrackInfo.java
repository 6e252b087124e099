/*
 * Plain mutable holder; the tag callbacks copy its artist, album and year, and take the title from
 * the AudioItem instead.
 */
package com.ixlevan.lisbonradios;

/**
 * The tags read from an audio file: its title, artist, album and year; any of them may be null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
