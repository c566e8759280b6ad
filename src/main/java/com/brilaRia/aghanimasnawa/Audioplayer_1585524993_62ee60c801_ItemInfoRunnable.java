/*
 * Applies track details taken only from the AudioItem: title and description come from the item
 * while artist, album, year and comment are blanked. It then releases the media player, sets
 * showingTrackInfo and replaces dialog 3 with dialog 2.
 */
package com.brilaRia.aghanimasnawa;

final class Audioplayer_1585524993_62ee60c801_ItemInfoRunnable implements Runnable {
	final Audioplayer_1585524993_62ee60c801 activity;
	final AudioItem item;

	Audioplayer_1585524993_62ee60c801_ItemInfoRunnable(Audioplayer_1585524993_62ee60c801 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideSpinner();
		activity.highlightCurrentTrack();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		activity.releaseMediaPlayer();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
