/*
 * Forwards a track loader's result for one item to the activity's setTrackInfo, and on failure
 * records the message only for unreachable or unreadable errors.
 */
package com.brilaRia.aghanimasnawa;

final class Audioplayer_1585524993_24cac7d147_ResultCallback implements TrackLoader.ResultCallback {
	final Audioplayer_1585524993_24cac7d147 activity;
	final AudioItem item;

	Audioplayer_1585524993_24cac7d147_ResultCallback(Audioplayer_1585524993_24cac7d147 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ResultData result) {
		activity.setTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int errcode) {
		// Any other error code leaves lastErrorMessage unchanged.
		if (errcode == TrackLoader.ERROR_UNREACHABLE || errcode == TrackLoader.ERROR_UNREADABLE) {
			activity.lastErrorMessage = message;
		}
	}
}
