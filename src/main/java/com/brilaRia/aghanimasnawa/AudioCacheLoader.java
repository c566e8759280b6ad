package com.brilaRia.aghanimasnawa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file FILENAME, written by AudioCacheSaver, on a worker thread and
 * stores the map under that name (AudioCacheService.putCache) for AudioCacheService to take. It
 * answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The map of the app-private file filename, or null when there is no such file.
     */
    static AudioCacheMap readFile(android.content.Context context, String filename)
        throws IOException {
        File file = context.getFileStreamPath(filename);
        // A missing file yields null, which the caller answers with FILE_NOT_FOUND rather than
        // ERROR. Only failures to read an existing file raise IOException.
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = context.openFileInput(filename)) {
            return AudioCacheMap.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.FILENAME");
        boolean mergeAndDelete =
            intent.getBooleanExtra("com.brilaRia.aghanimasnawa.extra.MERGE_AND_DELETE", false);
        String action;
        try {
            AudioCacheMap cache = readFile(this, filename);
            if (cache == null) {
                action = "com.brilaRia.aghanimasnawa.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } else {
                // The map is stored before the broadcast is sent, so a receiver of LOADED finds it
                // with getCache.
                AudioCacheService.putCache(filename, cache);
                action = "com.brilaRia.aghanimasnawa.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Malformed content also ends here, because AudioCacheMap.read turns JSON and
            // state-name errors into IOException.
            action = "com.brilaRia.aghanimasnawa.AudioCacheLoader.broadcast.ERROR";
        }
        Intent outIntent = new Intent();
        outIntent.setAction(action);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.brilaRia.aghanimasnawa.extra.FILENAME", filename);
        // The flag is echoed unchanged so the receiver can tell a plain load from a merge request.
        outIntent.putExtra("com.brilaRia.aghanimasnawa.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcastManager.sendBroadcast(outIntent);
    }
}
