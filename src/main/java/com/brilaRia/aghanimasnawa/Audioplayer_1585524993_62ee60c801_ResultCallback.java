package com.brilaRia.aghanimasnawa;

final class Audioplayer_1585524993_62ee60c801_ResultCallback implements com.brilaRia.aghanimasnawa.TrackLoader.ResultCallback {
	final Audioplayer_1585524993_62ee60c801 this$0;
	final com.brilaRia.aghanimasnawa.AudioItem val$item;

	Audioplayer_1585524993_62ee60c801_ResultCallback(Audioplayer_1585524993_62ee60c801 activity,
			com.brilaRia.aghanimasnawa.AudioItem item) {
		this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onResult(com.brilaRia.aghanimasnawa.ResultData result) {
		Audioplayer_1585524993_62ee60c801.access$3300(this$0, val$item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 are kept as the error message; other messages are ignored.
		if ((code == -3) || (code == -1)) {
			this$0.errorMessage = message;
		}
	}
}
