/*
 * Runnable that removes dialog 3 from the given Audioplayer_1585524993_bae6fb4aec and shows a long
 * toast saying the track info could not be obtained.
 */
package com.brilaRia.aghanimasnawa;

import android.widget.Toast;

final class Audioplayer_1585524993_bae6fb4aec_NoInfoRunnable implements Runnable {
   final Audioplayer_1585524993_bae6fb4aec activity;

   Audioplayer_1585524993_bae6fb4aec_NoInfoRunnable(Audioplayer_1585524993_bae6fb4aec paramAudioplayer) {
      this.activity = paramAudioplayer;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
