/*
 * Fills the activity's track-info fields from the AudioItem alone: title and location are copied,
 * while artist, album, year and comment are blanked. It then removes dialog 3, hides the spinner
 * and shows dialog 2.
 */
package com.brilaRia.aghanimasnawa;

final class Audioplayer_1585524992_67ecfd964a_ItemInfoRunnable implements Runnable {
    final Audioplayer_1585524992_67ecfd964a activity;
    final AudioItem audioItem;

    Audioplayer_1585524992_67ecfd964a_ItemInfoRunnable(Audioplayer_1585524992_67ecfd964a activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideSpinner();
        this.activity.highlightCurrentTrack();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoPath = this.audioItem.location;
        // The fields and trackInfoLoaded are all set before showDialog(2), so they are in place
        // when that dialog is shown.
        this.activity.releaseMediaPlayer();
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
