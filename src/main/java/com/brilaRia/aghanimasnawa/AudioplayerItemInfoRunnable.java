/*
 * When run, removes dialog 3, hides the spinner, highlights the current track and releases the
 * media player, then opens dialog 2 showing only the item's title and location, with artist,
 * album, genre and comment left blank.
 */
package com.brilaRia.aghanimasnawa;

final class AudioplayerItemInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.hideSpinner();
        activity.highlightCurrentTrack();
        activity.dialogTitle = item.title;
        activity.dialogArtist = "";
        activity.dialogAlbum = "";
        activity.dialogGenre = "";
        activity.dialogComment = "";
        activity.dialogLocation = item.location;
        activity.releaseMediaPlayer();
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerItemInfoRunnable(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }
}
