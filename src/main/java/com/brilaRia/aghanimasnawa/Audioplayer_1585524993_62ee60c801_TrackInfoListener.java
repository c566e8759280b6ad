/*
 * Fills the activity's info fields when track info arrives for one item, then releases the media
 * player, sets showingTrackInfo, highlights the current track and replaces dialog 3 with dialog 2.
 */
package com.brilaRia.aghanimasnawa;

final class Audioplayer_1585524993_62ee60c801_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1585524993_62ee60c801 activity;
	final AudioItem item;

	Audioplayer_1585524993_62ee60c801_TrackInfoListener(Audioplayer_1585524993_62ee60c801 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.hideSpinner();
		activity.infoTitle = item.title;
		// Title and description always come from the item; with a null TrackInfo, artist, album
		// and year become empty strings.
		if (info != null) {
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoYear = info.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoDescription = item.description;
		activity.releaseMediaPlayer();
		activity.showingTrackInfo = true;
		activity.highlightCurrentTrack();
		activity.showDialog(2);
	}
}
