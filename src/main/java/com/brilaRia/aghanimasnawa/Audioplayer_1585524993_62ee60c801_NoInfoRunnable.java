/*
 * Closes the activity's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.brilaRia.aghanimasnawa;

import android.widget.Toast;

final class Audioplayer_1585524993_62ee60c801_NoInfoRunnable implements Runnable {
	final Audioplayer_1585524993_62ee60c801 activity;

	Audioplayer_1585524993_62ee60c801_NoInfoRunnable(Audioplayer_1585524993_62ee60c801 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
