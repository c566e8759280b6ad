/*
 * TrackLoader callback bound to one AudioItem. A result goes to setTrackInfo together with that
 * item, and an unreachable or unreadable error stores its message in loadErrorMessage.
 */
package com.brilaRia.aghanimasnawa;

final class Audioplayer_1585524993_bae6fb4aec_ResultCallback implements TrackLoader.ResultCallback {
   final Audioplayer_1585524993_bae6fb4aec activity;
   final AudioItem item;

   Audioplayer_1585524993_bae6fb4aec_ResultCallback(Audioplayer_1585524993_bae6fb4aec paramAudioplayer, AudioItem paramAudioItem) {
      this.activity = paramAudioplayer;
      this.item = paramAudioItem;
   }

   @Override
   public final void onResult(ResultData paramResultData) {
      this.activity.setTrackInfo(this.item, paramResultData);
   }

   @Override
   public final void onError(String message, int code) {
      switch (code) {
         case TrackLoader.ERROR_UNREACHABLE:
         case TrackLoader.ERROR_UNREADABLE:
            this.activity.loadErrorMessage = message;
         // Any other error code is ignored.
         default:
      }
   }
}
