/*
 * When track info arrives, removes dialog 3, hides the spinner, fills the activity's dialog fields
 * from the item and the info, releases the media player, marks the info as shown, highlights the
 * current track and opens dialog 2.
 */
package com.brilaRia.aghanimasnawa;

final class AudioplayerTrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.hideSpinner();
        activity.dialogTitle = item.title;
        // A null info still opens the dialog, with artist, album and genre left blank.
        if(trackinfo != null)
        {
            activity.dialogArtist = trackinfo.artist;
            activity.dialogAlbum = trackinfo.album;
            activity.dialogGenre = trackinfo.genre;
        } else
        {
            activity.dialogArtist = "";
            activity.dialogAlbum = "";
            activity.dialogGenre = "";
        }
        activity.dialogComment = "";
        activity.dialogLocation = item.location;
        activity.releaseMediaPlayer();
        activity.trackInfoShown = true;
        activity.highlightCurrentTrack();
        activity.showDialog(2);
    }

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerTrackInfoListener(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }
}
