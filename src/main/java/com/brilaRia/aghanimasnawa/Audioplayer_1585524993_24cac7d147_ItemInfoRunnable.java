package com.brilaRia.aghanimasnawa;

final class Audioplayer_1585524993_24cac7d147_ItemInfoRunnable implements Runnable {
	final Audioplayer_1585524993_24cac7d147 this$0;
	final AudioItem item;

	Audioplayer_1585524993_24cac7d147_ItemInfoRunnable(Audioplayer_1585524993_24cac7d147 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the info dialog with only the item's own title and description; album, artist,
		// genre and comment stay empty.
		this$0.removeDialog(3);
		// Don't show buffering animation
		this$0.hideSpinner();
		this$0.highlightCurrentTrack();
		this$0.infoTitle = item.title;
		this$0.infoAlbum = "";
		this$0.infoArtist = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		// The player is released before the info dialog opens, as in the track-info listener.
		this$0.releaseMediaPlayer();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
