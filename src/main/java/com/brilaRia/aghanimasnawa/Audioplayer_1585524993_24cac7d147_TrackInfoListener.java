/*
 * Receives track info for an item, removes dialog 3, hides the spinner and fills the activity's
 * info fields, then releases the media player and shows dialog 2.
 */
package com.brilaRia.aghanimasnawa;

final class Audioplayer_1585524993_24cac7d147_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1585524993_24cac7d147 activity;
	final AudioItem item;

	Audioplayer_1585524993_24cac7d147_TrackInfoListener(Audioplayer_1585524993_24cac7d147 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		activity.removeDialog(3);
		// Don't show buffering animation
		activity.hideSpinner();
		activity.infoTitle = item.title;
		// A null result still opens the dialog; album, artist and genre become empty strings
		// instead of null.
		if (ti != null) {
			activity.infoAlbum = ti.album;
			activity.infoArtist = ti.artist;
			activity.infoGenre = ti.genre;
		} else {
			activity.infoAlbum = "";
			activity.infoArtist = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoDescription = item.description;
		activity.releaseMediaPlayer();
		activity.showingTrackInfo = true;
		activity.highlightCurrentTrack();
		activity.showDialog(2);
	}
}
