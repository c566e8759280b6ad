/*
 * Supplies one player screen's files, track arrays, factories and dialog text to
 * AudioplayerActivity. It overrides none of the playlist or manager hooks, so those come from the
 * base class. The factories give each callback or runnable this activity and one AudioItem, so
 * they can fill the fields that trackInfoLines and dialogHeading read.
 */
package com.brilaRia.aghanimasnawa;

/**
 * Audio player screen whose playlist comes from AudioplayerPlaylistManager, the manager that carries
 * this screen's name.
 */
public class Audioplayer_1585524993_bae6fb4aec extends AudioplayerActivity {

    // Dialog 2 shows these; the callbacks fill them.
    String loadErrorMessage;
    /**
     * Read as the dialog heading; the fields after it are the body lines.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoDetails;
    String infoLocation;

    @Override
    String playlistFilename() {
        // Suffix shared with the cache file and unique among the screens.
        return "bae6fb4aec.playlist";
    }

    @Override
    String cacheFilename() {
        return "bae6fb4aec.cache";
    }

    @Override
    int[] trackArrays() {
        // Ordered as PlaylistExpander.addTracks expects, and of equal length, or it builds no
        // playlist.
        return new int[] {R.array.screen_bae6fb4aec_files, R.array.screen_bae6fb4aec_titles,
                          R.array.screen_bae6fb4aec_descriptions, R.array.screen_bae6fb4aec_track_types};
    }

    @Override
    TrackLoader.ResultCallback newResultCallback(AudioItem item) {
        return new Audioplayer_1585524993_bae6fb4aec_ResultCallback(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1585524993_bae6fb4aec_TrackInfoListener(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1585524993_bae6fb4aec_ItemInfoRunnable(this, item);
    }

    @Override
    Runnable newNoInfoRunnable() {
        return new Audioplayer_1585524993_bae6fb4aec_NoInfoRunnable(this);
    }

    @Override
    String[] trackInfoLines() {
        // Details and location stand where other screens show year or genre. Unfilled fields
        // arrive as null.
        return new String[] {
            line(R.string.track_artist, infoArtist),
            line(R.string.track_album, infoAlbum),
            line(R.string.track_comment, infoComment),
            line(R.string.track_details, infoDetails),
            line(R.string.track_location, infoLocation)};
    }

    @Override
    String dialogHeading() {
        return infoTitle;
    }
}
