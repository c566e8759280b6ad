package com.brilaRia.aghanimasnawa;

final class Audioplayer_1585524993_62ee60c801_ItemInfoRunnable implements java.lang.Runnable {
	final Audioplayer_1585524993_62ee60c801 this$0;
	final com.brilaRia.aghanimasnawa.AudioItem val$item;

	Audioplayer_1585524993_62ee60c801_ItemInfoRunnable(Audioplayer_1585524993_62ee60c801 activity,
			com.brilaRia.aghanimasnawa.AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1585524993_62ee60c801.access$5300(this$0);
		// Shows the dialog with only the item's own title and description, clearing every fetched
		// field.
		Audioplayer_1585524993_62ee60c801.access$5500(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1585524993_62ee60c801.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
