package com.brilaRia.aghanimasnawa;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of one track with MediaMetadataRetriever off the main thread, and answers on the
 * main thread. The source is a file path or a URL.
 */
public class TrackLoader extends AsyncTask<Void, Void, ResultData> {

    /**
     * Error code for a source that exists but could not be read.
     */
    static final int ERROR_UNREADABLE = -1;
    /**
     * Error code for a source that could not be reached: a missing file, or a URL with no network.
     */
    static final int ERROR_UNREACHABLE = -3;

    /**
     * Exactly one of these two is called for each run, and always on the main thread.
     */
    public interface ResultCallback {
        void onResult(ResultData result);

        void onError(String message, int code);
    }

    private final String source;
    private final ResultCallback callback;
    /**
     * errorMessage and errorCode are written in doInBackground and read in onPostExecute; they are
     * meaningful only when doInBackground returned null.
     */
    private String errorMessage;
    private int errorCode;

    public TrackLoader(String source, ResultCallback callback) {
        this.source = source;
        this.callback = callback;
    }

    @Override
    protected ResultData doInBackground(Void... params) {
        // Any source containing "://" is treated as a URL, and anything else as a file path. An
        // empty source is therefore a file that does not exist, and ends as ERROR_UNREACHABLE.
        boolean remote = source.contains("://");
        if (remote ? !ConnectivityChecker.isConnected() : !new File(source).exists()) {
            errorCode = ERROR_UNREACHABLE;
            errorMessage = source;
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (remote) {
                // This is the headers overload, with no headers; a test that stubs a URL source
                // must key it with an empty header map to match.
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A source without any of these tags has no track info.
            if (info.artist == null && info.album == null && info.genre == null &&
                info.year == null) {
                info = null;
            }
            // A readable source without tags still goes to onResult, with null info, not to
            // onError.
            return new ResultData(source, info);
        } catch (RuntimeException e) {
            errorCode = ERROR_UNREADABLE;
            errorMessage = e.getMessage();
            return null;
        } finally {
            try {
                // This runs on every path out of the try, including the error returns.
                retriever.release();
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
    }

    @Override
    protected void onPostExecute(ResultData result) {
        if (result != null) {
            callback.onResult(result);
        } else {
            callback.onError(errorMessage, errorCode);
        }
    }
}
