/*
 * Passes a TrackLoader result to setTrackInfo together with the AudioItem it was requested for, so
 * the activity knows which track the result belongs to.
 */
package com.brilaRia.aghanimasnawa;

final class Audioplayer_1585524992_67ecfd964a_ResultCallback implements TrackLoader.ResultCallback {
    final Audioplayer_1585524992_67ecfd964a activity;
    final AudioItem audioItem;

    Audioplayer_1585524992_67ecfd964a_ResultCallback(Audioplayer_1585524992_67ecfd964a activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(ResultData result) {
        this.activity.setTrackInfo(this.audioItem, result);
    }

    /**
     * Only unreachable or unreadable errors store their message on the activity; any other code is
     * dropped, and neither case closes a dialog here.
     */
    @Override
    public final void onError(String message, int code) {
        if (code == TrackLoader.ERROR_UNREACHABLE || code == TrackLoader.ERROR_UNREADABLE) {
            this.activity.errorMessage = message;
        }
    }
}
