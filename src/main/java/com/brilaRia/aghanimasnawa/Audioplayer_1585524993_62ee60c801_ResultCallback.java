/*
 * Forwards a TrackLoader result for one item to the activity's setTrackInfo. On error only the
 * unreachable and unreadable codes store the message in errorMessage; any other code is dropped.
 */
package com.brilaRia.aghanimasnawa;

final class Audioplayer_1585524993_62ee60c801_ResultCallback implements TrackLoader.ResultCallback {
	final Audioplayer_1585524993_62ee60c801 activity;
	final AudioItem item;

	Audioplayer_1585524993_62ee60c801_ResultCallback(Audioplayer_1585524993_62ee60c801 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ResultData result) {
		activity.setTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		if ((code == TrackLoader.ERROR_UNREACHABLE) || (code == TrackLoader.ERROR_UNREADABLE)) {
			activity.errorMessage = message;
		}
	}
}
