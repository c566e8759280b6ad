/*
 * Supplies one player screen's settings to AudioplayerActivity and holds the track info its dialog
 * shows. The playlist is read and written through static methods of this screen's PlaylistManager,
 * and the load intent names this screen's playlist file. Each factory binds a callback or runnable
 * to this activity and one AudioItem, which lets it fill the fields below.
 */
package com.brilaRia.aghanimasnawa;

import android.content.Intent;

/**
 * Audio player screen whose playlist comes from Audioplayer_1585524992_67ecfd964a_PlaylistManager.
 */
public class Audioplayer_1585524992_67ecfd964a extends AudioplayerActivity {

    // Dialog 2 shows these; the callbacks fill them.
    String errorMessage;
    /**
     * The title heads the dialog through dialogHeading and is not one of the body lines.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoComment;
    String trackInfoPath;
    /**
     * Within this class, only onTrackInfoDismissed sets it, to false.
     */
    boolean trackInfoLoaded;

    @Override
    String managerPrefix() {
        return Audioplayer_1585524992_67ecfd964a_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        // A literal, unlike the action prefix, which is asked of the manager.
        return "com.brilaRia.aghanimasnawa.PlaylistManager.extra.";
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1585524992_67ecfd964a_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1585524992_67ecfd964a_PlaylistManager.createLoadIntent(this, playlistFilename());
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1585524992_67ecfd964a_PlaylistManager.getPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1585524992_67ecfd964a_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    String playlistFilename() {
        // Passed to createLoadIntent as the file the manager loads. Its suffix matches the cache
        // file and differs on each screen, so no two screens share a name.
        return "67ecfd964a.playlist";
    }

    @Override
    String cacheFilename() {
        return "67ecfd964a.cache";
    }

    @Override
    int[] trackArrays() {
        // Files, titles, descriptions and track types, in the parameter order of
        // PlaylistExpander.addTracks, which builds no playlist when their lengths differ.
        return new int[] {R.array.screen_67ecfd964a_files, R.array.screen_67ecfd964a_titles,
                          R.array.screen_67ecfd964a_descriptions, R.array.screen_67ecfd964a_track_types};
    }

    @Override
    TrackLoader.ResultCallback newResultCallback(AudioItem item) {
        return new Audioplayer_1585524992_67ecfd964a_ResultCallback(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1585524992_67ecfd964a_TrackInfoListener(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1585524992_67ecfd964a_ItemInfoRunnable(this, item);
    }

    @Override
    Runnable newNoInfoRunnable() {
        return new Audioplayer_1585524992_67ecfd964a_NoInfoRunnable(this);
    }

    @Override
    String[] trackInfoLines() {
        // Five label and value pairs in this order. A field the callbacks have not filled is
        // passed on as null.
        return new String[] {
            line(R.string.track_artist, trackInfoArtist),
            line(R.string.track_album, trackInfoAlbum),
            line(R.string.track_year, trackInfoYear),
            line(R.string.track_comment, trackInfoComment),
            line(R.string.track_location, trackInfoPath)};
    }

    @Override
    String dialogHeading() {
        return trackInfoTitle;
    }

    @Override
    void onTrackInfoDismissed() {
        trackInfoLoaded = false;
    }
}
