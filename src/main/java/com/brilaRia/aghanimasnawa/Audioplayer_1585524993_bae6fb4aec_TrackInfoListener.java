/*
 * Listener that, once TrackInfo arrives for one AudioItem, fills the
 * Audioplayer_1585524993_bae6fb4aec info fields from it and the item, releases the media player
 * and shows dialog 2.
 */
package com.brilaRia.aghanimasnawa;

final class Audioplayer_1585524993_bae6fb4aec_TrackInfoListener implements TrackInfoListener {
   final AudioItem item;
   final Audioplayer_1585524993_bae6fb4aec activity;

   Audioplayer_1585524993_bae6fb4aec_TrackInfoListener(Audioplayer_1585524993_bae6fb4aec paramAudioplayer, AudioItem paramAudioItem) {
      this.activity = paramAudioplayer;
      this.item = paramAudioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.hideSpinner();
      this.activity.infoTitle = this.item.title;
      // A null info leaves artist, album and comment as empty strings instead of null.
      if(info != null) {
         this.activity.infoArtist = info.artist;
         this.activity.infoAlbum = info.album;
         this.activity.infoComment = info.comment;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoComment = "";
      }

      // Details are always cleared here; only title and location come from the item.
      this.activity.infoDetails = "";
      this.activity.infoLocation = this.item.location;
      this.activity.releaseMediaPlayer();
      this.activity.trackInfoShown = true;
      this.activity.highlightCurrentTrack();
      // The dialog is shown only after every info field and trackInfoShown have been set.
      this.activity.showDialog(2);
   }
}
