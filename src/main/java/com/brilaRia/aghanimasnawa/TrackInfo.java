package com.brilaRia.aghanimasnawa;

/**
 * The tags read from one track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;
    /**
     * The year is kept as text, not parsed as a number.
     */
    public String year;
    public String comment;
}
