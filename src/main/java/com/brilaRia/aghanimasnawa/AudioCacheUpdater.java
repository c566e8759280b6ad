package com.brilaRia.aghanimasnawa;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one. Action
 * SET_DOWNLOADED marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the one in
 * memory, else the one in its file, else a new one), saves that file and answers SAVED, or ERROR,
 * with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. Like AudioCacheSaver it is started with
 * startForegroundService and runs in the foreground until it stops.
 */
public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Its own notification id keeps this separate from the saver's while both are in the
        // foreground.
        startForeground(R.id.audio_cache_updater_notification,
                        AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null ||
            !"com.brilaRia.aghanimasnawa.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action is dropped without a broadcast.
            return;
        }
        String filename = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.KEY");
        String path = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.PATH");
        String action = "com.brilaRia.aghanimasnawa.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A read failure ends in ERROR with nothing stored in memory.
                cache = AudioCacheLoader.readFile(this, filename);
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                // Kept in memory too, so a switch back to this file finds the download.
                AudioCacheService.putCache(filename, cache);
            }
            // Each setter adds key when it is absent, and the first may push out the least
            // recently used item and delete its file.
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            // A statusListener on an in-memory map is called here on this worker thread, not the
            // main thread.
            cache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            // The file is written even when the map was in memory, so it matches what was just
            // set.
            AudioCacheSaver.writeFile(this, filename, cache);
            action = "com.brilaRia.aghanimasnawa.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent outIntent = new Intent();
        outIntent.setAction(action);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.brilaRia.aghanimasnawa.extra.AUDIO_CACHE_FILENAME", filename);
        outIntent.putExtra("com.brilaRia.aghanimasnawa.extra.KEY", key);
        outIntent.putExtra("com.brilaRia.aghanimasnawa.extra.PATH", path);
        // The autoplay extras pass through untouched so the receiver can start playback.
        outIntent.putExtra("com.brilaRia.aghanimasnawa.extra.AUTOPLAY",
                           intent.getBooleanExtra("com.brilaRia.aghanimasnawa.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent =
            intent.getParcelableExtra("com.brilaRia.aghanimasnawa.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            outIntent.putExtra("com.brilaRia.aghanimasnawa.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        broadcastManager.sendBroadcast(outIntent);
    }
}
