/*
 * Fills in AudioplayerActivity's hooks for one player screen and keeps the fields its track info
 * dialog reads. The playlist lives behind static getCurrentPlaylist and setCurrentPlaylist calls
 * on this screen's PlaylistManager, not in the activity. The factories hand each callback or
 * runnable this activity and one AudioItem, so they can write the info fields before the dialog
 * asks for its lines and heading.
 */
package com.brilaRia.aghanimasnawa;

import android.content.Intent;

/**
 * Audio player screen whose playlist comes from Audioplayer_1585524993_24cac7d147_PlaylistManager.
 */
public class Audioplayer_1585524993_24cac7d147 extends AudioplayerActivity {

    // Dialog 2 shows these; the callbacks fill them.
    String infoTitle;
    /**
     * infoTitle is the heading, and the other five are the lines, shown artist first although
     * album is declared first.
     */
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * This class only ever sets it to false, in onTrackInfoDismissed.
     */
    boolean showingTrackInfo;

    @Override
    String managerPrefix() {
        return Audioplayer_1585524993_24cac7d147_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        // A literal, while the action prefix is asked of the manager.
        return "com.sampleapps.aghanimasnawa.PlaylistManager.extra.";
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1585524993_24cac7d147_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1585524993_24cac7d147_PlaylistManager.createLoadIntent(this, playlistFilename());
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1585524993_24cac7d147_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1585524993_24cac7d147_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String playlistFilename() {
        // createLoadIntent passes this to the manager as the file to load. The shared suffix keeps
        // it apart from the other screens' files.
        return "24cac7d147.playlist";
    }

    @Override
    String cacheFilename() {
        return "24cac7d147.cache";
    }

    @Override
    int[] trackArrays() {
        // Listed in the parameter order of PlaylistExpander.addTracks. Arrays of unequal length
        // leave that expander with no playlist.
        return new int[] {R.array.screen_24cac7d147_files, R.array.screen_24cac7d147_titles,
                          R.array.screen_24cac7d147_descriptions, R.array.screen_24cac7d147_track_types};
    }

    @Override
    TrackLoader.ResultCallback newResultCallback(AudioItem item) {
        return new Audioplayer_1585524993_24cac7d147_ResultCallback(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1585524993_24cac7d147_TrackInfoListener(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1585524993_24cac7d147_ItemInfoRunnable(this, item);
    }

    @Override
    Runnable newNoInfoRunnable() {
        return new Audioplayer_1585524993_24cac7d147_NoInfoRunnable(this);
    }

    @Override
    String[] trackInfoLines() {
        // Genre and description take the places that other screens give to year and location. An
        // unset field goes into line as null.
        return new String[] {
            line(R.string.track_artist, infoArtist),
            line(R.string.track_album, infoAlbum),
            line(R.string.track_genre, infoGenre),
            line(R.string.track_comment, infoComment),
            line(R.string.track_description, infoDescription)};
    }

    @Override
    String dialogHeading() {
        return infoTitle;
    }

    @Override
    void onTrackInfoDismissed() {
        showingTrackInfo = false;
    }
}
