package com.brilaRia.aghanimasnawa;

/**
 * Receives the tags of a track, or null when the track has none.
 */
public interface TrackInfoListener {
    /**
     * Implementations must accept null, as the activity's listener does by clearing its fields.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
