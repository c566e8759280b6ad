/*
 * Gives AudioplayerActivity the settings of one player screen and stores the track info its dialog
 * shows. This screen's PlaylistManager holds the playlist behind static getLoadedPlaylist and
 * setLoadedPlaylist calls and builds the load intent for this screen's playlist file. Each factory
 * ties a callback or runnable to this activity and one AudioItem, through which they fill the
 * fields below.
 */
package com.brilaRia.aghanimasnawa;

import android.content.Intent;

/**
 * Audio player screen whose playlist comes from Audioplayer_1585524993_62ee60c801_PlaylistManager.
 */
public class Audioplayer_1585524993_62ee60c801 extends AudioplayerActivity {

    // Dialog 2 shows these; the callbacks fill them.
    String errorMessage;
    /**
     * Used as the heading by dialogHeading, while the next five feed trackInfoLines.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Cleared in onTrackInfoDismissed, which is the only write to it in this class.
     */
    boolean showingTrackInfo;

    @Override
    String managerPrefix() {
        // This manager's prefix comes from getPrefix rather than getActionPrefix.
        return Audioplayer_1585524993_62ee60c801_PlaylistManager.getPrefix();
    }

    @Override
    String extraPrefix() {
        // Fixed here, not asked of the manager.
        return "com.example.aghanimasnawa.PlaylistManager.extra.";
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1585524993_62ee60c801_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1585524993_62ee60c801_PlaylistManager.createLoadIntent(this, playlistFilename());
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1585524993_62ee60c801_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1585524993_62ee60c801_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String playlistFilename() {
        // Handed to createLoadIntent. The same suffix names the cache file, and no other screen
        // uses it.
        return "62ee60c801.playlist";
    }

    @Override
    String cacheFilename() {
        return "62ee60c801.cache";
    }

    @Override
    int[] trackArrays() {
        // Same order as the parameters of PlaylistExpander.addTracks, which rejects arrays whose
        // lengths differ.
        return new int[] {R.array.screen_62ee60c801_files, R.array.screen_62ee60c801_titles,
                          R.array.screen_62ee60c801_descriptions, R.array.screen_62ee60c801_track_types};
    }

    @Override
    TrackLoader.ResultCallback newResultCallback(AudioItem item) {
        return new Audioplayer_1585524993_62ee60c801_ResultCallback(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1585524993_62ee60c801_TrackInfoListener(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1585524993_62ee60c801_ItemInfoRunnable(this, item);
    }

    @Override
    Runnable newNoInfoRunnable() {
        return new Audioplayer_1585524993_62ee60c801_NoInfoRunnable(this);
    }

    @Override
    String[] trackInfoLines() {
        // Year and description fill two of the five label slots. Fields still null are passed on
        // as null.
        return new String[] {
            line(R.string.track_artist, infoArtist),
            line(R.string.track_album, infoAlbum),
            line(R.string.track_year, infoYear),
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
