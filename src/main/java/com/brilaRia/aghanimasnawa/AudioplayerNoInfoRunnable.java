/*
 * When run, removes dialog 3 and shows a long toast saying the track info could not be obtained,
 * using the activity given at construction.
 */
package com.brilaRia.aghanimasnawa;

import android.widget.Toast;

final class AudioplayerNoInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final AudioplayerActivity activity;

    AudioplayerNoInfoRunnable(AudioplayerActivity audioplayerActivity)
    {
        activity = audioplayerActivity;
    }
}
