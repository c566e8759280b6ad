package com.brilaRia.aghanimasnawa;

final class Audioplayer_1585524993_62ee60c801_TrackInfoListener implements com.brilaRia.aghanimasnawa.TrackInfoListener {
	final Audioplayer_1585524993_62ee60c801 this$0;
	final com.brilaRia.aghanimasnawa.AudioItem val$item;

	Audioplayer_1585524993_62ee60c801_TrackInfoListener(Audioplayer_1585524993_62ee60c801 activity,
			com.brilaRia.aghanimasnawa.AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(com.brilaRia.aghanimasnawa.TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown with the collected details.
		this$0.removeDialog(3);
		Audioplayer_1585524993_62ee60c801.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		if (info != null) {
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoYear = info.year;
		} else {
			// With no track info, empty strings replace the earlier values so the previous track's
			// details are not shown.
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		// Title and description always come from the item, not from the fetched info.
		this$0.infoDescription = val$item.description;
		Audioplayer_1585524993_62ee60c801.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audioplayer_1585524993_62ee60c801.access$5500(this$0);
		this$0.showDialog(2);
	}
}
