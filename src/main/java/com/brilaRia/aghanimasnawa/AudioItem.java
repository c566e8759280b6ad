package com.brilaRia.aghanimasnawa;

/**
 * One track of a playlist: its title and description as shown in the list, its location (the
 * track's file or URL) and its type.
 */
public class AudioItem {
    public String title;
    public String description;
    /**
     * The audio cache keys the track by this value.
     */
    public String location;
    public String type;

    public AudioItem(String title, String description, String location, String type) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.type = type;
    }
}
