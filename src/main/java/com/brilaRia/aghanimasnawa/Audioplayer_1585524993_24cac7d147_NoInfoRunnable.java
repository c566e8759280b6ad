/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.brilaRia.aghanimasnawa;

import android.widget.Toast;

final class Audioplayer_1585524993_24cac7d147_NoInfoRunnable implements Runnable {
	final Audioplayer_1585524993_24cac7d147 activity;

	Audioplayer_1585524993_24cac7d147_NoInfoRunnable(Audioplayer_1585524993_24cac7d147 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
