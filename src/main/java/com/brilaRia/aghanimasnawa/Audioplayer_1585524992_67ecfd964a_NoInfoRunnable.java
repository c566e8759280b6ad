/*
 * Removes dialog 3 and shows a long toast saying track info could not be read, leaving every
 * track-info field untouched.
 */
package com.brilaRia.aghanimasnawa;

import android.widget.Toast;

final class Audioplayer_1585524992_67ecfd964a_NoInfoRunnable implements Runnable {
    final Audioplayer_1585524992_67ecfd964a activity;

    Audioplayer_1585524992_67ecfd964a_NoInfoRunnable(Audioplayer_1585524992_67ecfd964a activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
