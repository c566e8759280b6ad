package com.brilaRia.aghanimasnawa;

final class Audioplayer_1585524993_24cac7d147_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1585524993_24cac7d147 this$0;
	final AudioItem item;

	Audioplayer_1585524993_24cac7d147_TrackInfoListener(Audioplayer_1585524993_24cac7d147 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Dialog 3 is closed before dialog 2 is shown with the collected track info.
		this$0.removeDialog(3);
		// Don't show buffering animation
		this$0.hideSpinner();
		this$0.infoTitle = item.title;
		// With no track info, album, artist and genre are set empty rather than left from the
		// previous track.
		if (ti != null) {
			this$0.infoAlbum = ti.album;
			this$0.infoArtist = ti.artist;
			this$0.infoGenre = ti.genre;
		} else {
			this$0.infoAlbum = "";
			this$0.infoArtist = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		// The player is released before the info dialog opens, so playback stops while it shows.
		this$0.releaseMediaPlayer();
		this$0.showingTrackInfo = true;
		this$0.highlightCurrentTrack();
		this$0.showDialog(2);
	}
}
