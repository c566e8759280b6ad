/*
 * Forwards a TrackLoader result for one item to the activity's setTrackInfo; on error it records
 * the message in lastErrorMessage only for the unreachable and unreadable codes and ignores every
 * other code.
 */
package com.brilaRia.aghanimasnawa;

final class AudioplayerResultCallback implements TrackLoader.ResultCallback {

    @Override
    public final void onResult(ResultData resultData) {
        activity.setTrackInfo(item, resultData);
    }

    @Override
    public final void onError(String errorMessage, int resultCode) {
        if (resultCode == TrackLoader.ERROR_UNREACHABLE || resultCode == TrackLoader.ERROR_UNREADABLE) {
            activity.lastErrorMessage = errorMessage;
        }
    }
    
    final AudioItem item;
    final AudioplayerActivity activity;
    
    AudioplayerResultCallback(AudioplayerActivity audioplayerActivity, AudioItem audioitem) {
        activity = audioplayerActivity;
        item = audioitem;
    }
}
