/*
 * Fills the activity's track-info fields from the item alone, leaving album, artist, genre and
 * comment empty, then releases the media player and shows dialog 2.
 */
package com.brilaRia.aghanimasnawa;

final class Audioplayer_1585524993_24cac7d147_ItemInfoRunnable implements Runnable {
	final Audioplayer_1585524993_24cac7d147 activity;
	final AudioItem item;

	Audioplayer_1585524993_24cac7d147_ItemInfoRunnable(Audioplayer_1585524993_24cac7d147 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Don't show buffering animation
		activity.hideSpinner();
		activity.highlightCurrentTrack();
		activity.infoTitle = item.title;
		// No metadata source is used here, so these fields are cleared rather than left over from
		// an earlier track.
		activity.infoAlbum = "";
		activity.infoArtist = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		activity.releaseMediaPlayer();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
