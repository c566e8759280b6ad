package com.brilaRia.aghanimasnawa;

/**
 * Passes a loaded track result to the activity; on error, stores the message only for result codes
 * -3 and -1.
 */
final class AudioplayerResultCallback implements TrackLoader.ResultCallback {

    @Override
    public final void onResult(ResultData resultData) {
        AudioplayerActivity.access$3300(activity, item, resultData);
    }

    @Override
    public final void onError(String errorMessage, int resultCode) {
        if (resultCode == -3 || resultCode == -1) {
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
