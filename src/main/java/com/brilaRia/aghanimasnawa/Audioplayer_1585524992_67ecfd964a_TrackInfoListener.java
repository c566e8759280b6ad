/*
 * Fills the activity's track-info fields for one AudioItem from a TrackInfo result. It then
 * removes dialog 3, hides the spinner, highlights the current track and shows dialog 2.
 */
package com.brilaRia.aghanimasnawa;

final class Audioplayer_1585524992_67ecfd964a_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1585524992_67ecfd964a activity;
    final AudioItem audioItem;

    Audioplayer_1585524992_67ecfd964a_TrackInfoListener(Audioplayer_1585524992_67ecfd964a activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.hideSpinner();
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null trackInfo leaves artist, album and year blank, as in ItemInfoRunnable; the
        // comment is always blank either way.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoComment = "";
        this.activity.trackInfoPath = this.audioItem.location;
        this.activity.releaseMediaPlayer();
        this.activity.trackInfoLoaded = true;
        // Here the highlight comes after the fields are set, while ItemInfoRunnable highlights
        // before setting them.
        this.activity.highlightCurrentTrack();
        this.activity.showDialog(2);
    }
}
