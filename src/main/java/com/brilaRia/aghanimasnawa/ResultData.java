package com.brilaRia.aghanimasnawa;

/**
 * What TrackLoader read from one source: its tags, or null when the source has none.
 */
public class ResultData {
    public final String source;
    public final TrackInfo trackInfo;

    /**
     * Both fields are final, so a result cannot change after it is made.
     */
    public ResultData(String source, TrackInfo trackInfo) {
        this.source = source;
        this.trackInfo = trackInfo;
    }
}
