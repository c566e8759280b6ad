package com.brilaRia.aghanimasnawa;

final class Audioplayer_1585524993_24cac7d147_ResultCallback implements TrackLoader.ResultCallback {
	final Audioplayer_1585524993_24cac7d147 this$0;
	final AudioItem item;

	Audioplayer_1585524993_24cac7d147_ResultCallback(Audioplayer_1585524993_24cac7d147 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onResult(ResultData result) {
		// Passes the result with the item it was requested for, so the right track is updated.
		this$0.setTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int errcode) {
		// Only errors -3 and -1 keep their message; all other error codes are dropped silently.
		if (errcode == -3 || errcode == -1) {
			this$0.lastErrorMessage = message;
		}
	}
}
