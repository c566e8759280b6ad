package com.brilaRia.aghanimasnawa;

/**
 * Told by the playlist managers of each playlist they load or expand; it keeps the last one.
 */
public class AudioService {
    /**
     * Static, like the managers' current playlist, because the managers call in without an
     * instance.
     */
    private static Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        // Replaces the previous playlist.
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
