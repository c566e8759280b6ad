/*
 * Runnable that fills the Audioplayer_1585524993_bae6fb4aec info fields for one AudioItem from
 * only its title and location, releases the media player and shows dialog 2.
 */
package com.brilaRia.aghanimasnawa;

final class Audioplayer_1585524993_bae6fb4aec_ItemInfoRunnable implements Runnable {
   final AudioItem item;
   final Audioplayer_1585524993_bae6fb4aec activity;

   Audioplayer_1585524993_bae6fb4aec_ItemInfoRunnable(Audioplayer_1585524993_bae6fb4aec paramAudioplayer, AudioItem paramAudioItem) {
      this.activity = paramAudioplayer;
      this.item = paramAudioItem;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.hideSpinner();
      this.activity.highlightCurrentTrack();
      this.activity.infoTitle = this.item.title;
      // Artist, album, comment and details are blanked so that values from an earlier track do not
      // remain.
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoComment = "";
      this.activity.infoDetails = "";
      this.activity.infoLocation = this.item.location;
      this.activity.releaseMediaPlayer();
      this.activity.trackInfoShown = true;
      this.activity.showDialog(2);
   }
}
