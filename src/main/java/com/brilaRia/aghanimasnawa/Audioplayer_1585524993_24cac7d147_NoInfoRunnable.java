package com.brilaRia.aghanimasnawa;

import android.widget.Toast;

final class Audioplayer_1585524993_24cac7d147_NoInfoRunnable implements Runnable {
	final Audioplayer_1585524993_24cac7d147 this$0;

	Audioplayer_1585524993_24cac7d147_NoInfoRunnable(Audioplayer_1585524993_24cac7d147 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of the info dialog when track info cannot
		// be read.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
