package com.brilaRia.aghanimasnawa;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService stored under FILENAME (AudioCacheService.putCache) to the
 * app-private file of that name, one intent at a time on a worker thread, and answers SAVED or
 * ERROR with FILENAME. It is started with startForegroundService, so it runs in the foreground
 * from each start until it stops.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService must be answered by startForeground, and the intent may wait
        // behind another save, so this is done here on the main thread rather than in
        // onHandleIntent.
        startForeground(R.id.audio_cache_saver_notification, workNotification(this));
        // The super call queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification the saver and AudioCacheUpdater show while they run in the foreground.
     */
    static Notification workNotification(Context context) {
        // On Android 8 and later the notification shows only if a channel with id "audio_cache"
        // exists.
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache").
            setContentTitle(context.getString(R.string.audio_manager_notification_channel)).
            setCategory(NotificationCompat.CATEGORY_SERVICE).
            setSmallIcon(android.R.drawable.stat_sys_download).
            setOngoing(true).
            setShowWhen(false).
            build();
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Writes cache to the app-private file filename, where AudioCacheLoader.readFile finds it.
     */
    static void writeFile(Context context, String filename, AudioCacheMap cache)
        throws IOException {
        // MODE_PRIVATE truncates, so the file holds only this write.
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            // write holds the map's lock, so main-thread changes wait until the whole map is
            // written.
            cache.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // This is also the answer when no map is stored under filename.
        String action = "com.brilaRia.aghanimasnawa.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                writeFile(this, filename, cache);
                action = "com.brilaRia.aghanimasnawa.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent outIntent = new Intent();
        outIntent.setAction(action);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.brilaRia.aghanimasnawa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(outIntent);
    }
}
