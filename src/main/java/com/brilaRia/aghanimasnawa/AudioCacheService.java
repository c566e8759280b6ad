/*
 * Runs an Android service that keeps the in-memory audio cache map for one named cache file,
 * downloads audio URIs into it, and writes and reloads that map through separate worker services.
 * Requests arrive as start intents or as AudioCacheManager calls from bound clients. Work goes to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater by intent, and their
 * results come back as local broadcasts to the four inner receivers, which update the current map
 * and rebroadcast AudioCache events. Maps pass between components through a static filename-to-map
 * table, and dirtiness is judged by comparing the last status change with the start time of the
 * last completed save. While downloads run, the service stays in the foreground with one progress
 * notification, and when the active download count falls back to zero it saves if dirty and drops
 * that notification.
 */
package com.brilaRia.aghanimasnawa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager over whichever map is current. Every getter returns an empty
 * result, and every setter does nothing, while cache is null, as it is after onDestroy.
 */
public class AudioCacheService
    extends Service
    implements AudioCacheManager {

    /**
     * Name of the private SharedPreferences file that holds the not-found flags written by
     * markNotFound and read by mergeAndDeleteFile.
     */
    private static final String SHARED_PREFS = "AudioCacheService";
    /**
     * Prefix of each not-found flag key. For a cache file named songs, the flag is stored under
     * notfound_songs.
     */
    private static final String NOTFOUND_KEY = "notfound_";
    /**
     * Passed, through defaultCacheSize(), as the first constructor argument of every AudioCacheMap
     * this service creates.
     */
    private static final int DEFAULT_SIZE = 1024;

    /**
     * Name of the cache file that the map in cache belongs to. An empty string means no file has
     * been made current yet, and in that case the first setCurrentFile merges the existing items
     * into the chosen file.
     */
    private String currentFilename = "";
    /**
     * When non-empty, the end of the save in flight (saved, cancelled or error) starts a load of
     * this file. loadCacheFile and a LOADED broadcast for it clear it again.
     */
    private String pendingFilename = "";
    /**
     * Filename of the save in flight, or empty. startSaver drops a second request for this same
     * name, and AudioCacheSaverReceiver ignores results for any other name. It is null until
     * onCreate sets it, which still compares unequal to every filename.
     */
    private String saverFilename;
    /**
     * When the running save started. Its SAVED sets lastSaveTime to this, so changes made while it
     * ran keep the cache dirty.
     */
    private long saverStartTime;
    /**
     * Filename of the plain load in flight, or empty, so that loadCacheFile skips a second request
     * for it. Merge-and-delete loads started by mergeAndDeleteFile never set it.
     */
    private String loaderFilename;
    /**
     * Each receiver is registered in onCreate and unregistered in onDestroy, and is null whenever
     * it is not registered.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The current map, which all AudioCacheManager calls read and write. It is replaced when the
     * current file changes or when a merge-and-delete load finishes, and it is set to null in
     * onDestroy.
     */
    private AudioCacheMap cache;
    /**
     * Raised once for each download() call that starts the downloader, and lowered by each
     * finished, cancelled or failed download that is current or pending. It is clamped at zero,
     * and reaching zero saves the cache and drops the foreground notification.
     */
    private int activeDownloads;
    /**
     * With lastChangeTime, this decides isCacheDirty. It is set only when a save of the current
     * file started by this service reports SAVED.
     */
    private long lastSaveTime;
    /**
     * Set to the clock on every item status change reported by the current map, and after each
     * load that changes the current map.
     */
    private long lastChangeTime;
    /**
     * URIs whose downloads are in flight. It is created on demand and set back to null when its
     * last entry is removed, so every reader checks for null first.
     */
    private Set<String> pendingUris;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static, so it is shared by every instance in the process and reachable without a reference
     * to this service. putCache creates it lazily, and it is keyed by cache filename, with at most
     * one map per name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Given to every map this service creates or adopts. It turns the map's delete results into a
     * DELETED broadcast, or into an error broadcast whose message names the path.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener =
        new AudioCacheMap.FileDeleteListener() {
            @Override
            public void onDeleted(String uri, String path, boolean ok) {
                if (ok) {
                    broadcastDeleted(uri, path);
                } else {
                    broadcastErrorMessage(
                        uri, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * The map built here gets only the delete listener. onCreate attaches statusBroadcaster, so
     * status changes made before onCreate do not mark the cache dirty.
     */
    public AudioCacheService() {
        super();
        cache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
    }

    static int defaultCacheSize() { return DEFAULT_SIZE; }

    /**
     * Set in onCreate. Every registration and broadcast in this class goes through it, so these
     * events stay inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Bound clients get a LocalBinder that wraps this instance, so they call the AudioCacheManager
     * methods directly on this object instead of sending intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
            (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id audio_cache must match the
        // one getNotificationBuilder uses, or the download notification has no channel on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                new NotificationChannel("audio_cache", getString(
                                    R.string.audio_manager_notification_channel),
                                NotificationManager.IMPORTANCE_LOW);
            // The channel is kept quiet: low importance, hidden on the lock screen, with no badge,
            // lights or vibration.
            channel.setLockscreenVisibility(
                android.app.Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The constructor's map is normally kept. It is replaced only if it is missing or is the
        // shared EMPTY instance, which must not receive listeners or items.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
        }
        // From here on, each item state change marks the cache dirty and is rebroadcast as
        // STATUS_CHANGE.
        cache.statusListener = statusBroadcaster;
        // Each receiver is registered at most once, and each filter lists exactly the actions that
        // its receiver's onReceive handles.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.brilaRia.aghanimasnawa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brilaRia.aghanimasnawa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brilaRia.aghanimasnawa.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brilaRia.aghanimasnawa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brilaRia.aghanimasnawa.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brilaRia.aghanimasnawa.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brilaRia.aghanimasnawa.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brilaRia.aghanimasnawa.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared so that startSaver's duplicate check begins with no save in flight.
                saverFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brilaRia.aghanimasnawa.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brilaRia.aghanimasnawa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brilaRia.aghanimasnawa.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brilaRia.aghanimasnawa.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brilaRia.aghanimasnawa.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brilaRia.aghanimasnawa.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brilaRia.aghanimasnawa.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Dispatches on the intent's action, with each branch running in this call. START_NOT_STICKY
     * asks the system not to recreate the service on its own after it has been killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        String action = intent.getAction();
        if (action.equals("com.brilaRia.aghanimasnawa.AudioCache.action.START")) {
            // Don't really need to do anything here.
        } else if (action.equals("com.brilaRia.aghanimasnawa.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.FILENAME");
            // With no FILENAME extra, the current file is used. If that name is empty too,
            // saveCache receives the empty or null name and startSaver does nothing.
            if ((filename == null || filename.length() == 0) &&
                (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.brilaRia.aghanimasnawa.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save unless lastChangeTime is later than lastSaveTime.
            // Without that extra, the save always starts, unless one for the same name is already
            // in flight.
            if (!onlyIfChanged || isCacheDirty()) {
                saveCache(filename);
            }
        } else if (action.equals("com.brilaRia.aghanimasnawa.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.FILENAME");
            // Uses the same fallback to the current file. loadCacheFile ignores an empty name, and
            // it also ignores a file whose load is already in flight.
            if ((filename == null || filename.length() == 0) &&
                (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadCacheFile(filename);
        } else if (action.equals("com.brilaRia.aghanimasnawa.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.brilaRia.aghanimasnawa.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.FROM_URI");
            boolean overwrite =
                intent.getBooleanExtra("com.brilaRia.aghanimasnawa.extra.OVERWRITE", false);
            boolean autoplay =
                intent.getBooleanExtra("com.brilaRia.aghanimasnawa.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.brilaRia.aghanimasnawa.extra.AUTOPLAY_INTENT");
            // The download result is not reported to the caller of the intent. Outcomes arrive
            // only through the AudioCache broadcasts.
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.brilaRia.aghanimasnawa.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.FROM_URI");
            // The boolean result is dropped here. Callers learn the outcome from DELETED or an
            // error broadcast, or from nothing at all when the item was not cached.
            deleteCacheItem(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The receivers are already gone at this point, so this last save's result is not handled
        // by this instance, and lastSaveTime is not updated.
        saveCurrentCache();
        // The map may remain in the static table after this service is gone. Cutting its listeners
        // keeps later status changes and deletions from calling back into this instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.fileDeleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Ignores an empty or null name, and removes the entry when the map is null. A second put
     * under the same name replaces the earlier map.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before the table exists, or when no map is stored under the
     * name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Marks filename as having no file left to merge. Because the flag lives in SharedPreferences,
     * mergeAndDeleteFile keeps skipping that name even after the process restarts. apply() writes
     * the flag in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(NOTFOUND_KEY + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Hands the map to AudioCacheSaver through the static table. The map is stored under filename
     * first, and the intent carries only the name.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }
        // Don't start a new saver if one with this filename is
        // already in progress.
        if (filename.equals(saverFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCache(filename, cache);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.FILENAME", filename);
        // Starting a save for a different name while another save runs overwrites saverFilename
        // and saverStartTime. AudioCacheSaverReceiver then ignores the earlier save's result.
        saverFilename = filename;
        saverStartTime = System.currentTimeMillis();
        // startForegroundService lets the saver start even while the app is in the background on
        // Android O and later.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes filename current. If no map is stored for it yet, a fresh map becomes current at once,
     * with merge holding the previous current map's items, and the file is loaded into it later.
     * If a map is stored, it becomes current, and with merge the previous current map is merged
     * into it first.
     */
    private void setCurrentFile(String filename, boolean merge) {
        // The table is consulted first, so a map kept for this name from an earlier switch is
        // reused instead of being reloaded.
        AudioCacheMap thisCache = getCache(filename);
        if (thisCache == null) {
            AudioCacheMap oldCache = cache;
            cache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
            if (merge && oldCache != null) {
                cache.mergeFrom(oldCache);
            }
            cache.statusListener = statusBroadcaster;
            // The new map is stored under its name before the asynchronous load is requested.
            AudioCacheService.putCache(filename, cache);
            // When the loader reports LOADED for this file while it is still current,
            // setCurrentFile(filename, true) runs again and picks up whatever map the table then
            // holds under the name.
            loadCacheFile(filename);
        } else {
            // A stored map may have been left with no listeners or with other listeners, so both
            // are reattached before it becomes current.
            thisCache.fileDeleteListener = fileDeleteListener;
            thisCache.statusListener = statusBroadcaster;
            if (merge && cache != null && thisCache != cache) {
                thisCache.mergeFrom(cache);
            }
            cache = thisCache;
        }
        // This is the only assignment to currentFilename after construction, and it happens after
        // the map switch in both branches.
        currentFilename = filename;
    }

    /**
     * Saves only when dirty, and only under currentFilename. With an empty current name,
     * startSaver returns at once.
     */
    private void saveCurrentCache() {
        if (isCacheDirty()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Sent instead of DOWNLOADED when download() finds the file already on disk and starts
     * nothing.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.aghanimasnawa.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.FROM_URI", fromURI);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a save starts at 1000, and an item changes at 1500 while it runs. SAVED then sets
     * lastSaveTime to 1000, and since 1500 > 1000 the cache stays dirty. Both times start at 0, so
     * a new service is clean until its first status change.
     */
    private boolean isCacheDirty() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, for the foreground notification that download() posts and for the
     * progress updates in FileDownloaderReceiver. setOnlyAlertOnce keeps those repeated updates
     * silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache").
                setContentTitle(getString(
                                    R.string.status_downloading)).
                setCategory(NotificationCompat.CATEGORY_SERVICE).
                setSmallIcon(android.R.drawable.stat_sys_download).
                setTicker("").
                setOnlyAlertOnce(true).
                setOngoing(true).
                setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A uri that is already present is kept only once, so adding it again from a DOWNLOADING
     * broadcast changes nothing.
     */
    private void addPendingUri(String fromURI) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<String>();
        }
        pendingUris.add(fromURI);
    }

    /**
     * Each call raises the counter and posts under the same notification id. Any number of
     * downloads therefore share one foreground notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Unlike saveCurrentCache, this saves whether or not anything changed, and under whichever
     * name it is given.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    //////////////////////////////////////////////////////////////////
    //
    // AudioCacheManager overrides
    //
    //////////////////////////////////////////////////////////////////

    @Override
    public void setCurrentFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cache != null) {
            // Staying on the same file returns early, which avoids a needless save and table
            // lookup.
            if (filename.equals(currentFilename)) {
                return;
            }
            if (currentFilename != null && currentFilename.length() > 0) {
                AudioCacheService.putCache(currentFilename, cache);
                saveCache(currentFilename);
                setCurrentFile(filename, false);
                return;
            }
        }
        setCurrentFile(filename, true);
    }

    @Override
    public void mergeAndDeleteFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        boolean alreadyNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
            if (prefs != null) {
                alreadyNotFound = prefs.getBoolean(NOTFOUND_KEY + filename, false);
            }
        }
        if (alreadyNotFound) {
            return;
        }
        if (filename.equals(currentFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.FILENAME", filename);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Starts AudioCacheLoader for filename, unless the name is empty or a plain load for it is
     * already in flight. The result arrives later through AudioCacheLoaderReceiver.
     */
    void loadCacheFile(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // Don't start a new loader if one is already in progress
        // for this filename.
        if (filename.equals(loaderFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.FILENAME", filename);
        loaderFilename = filename;
        startService(intent);
        // Starting a load of the file queued in pendingFilename satisfies that queue entry, so it
        // is cleared.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    @Override
    public CacheItem getCacheItem(String uri) {
        // After onDestroy the map is null, and an empty item is returned instead of null.
        return ((cache != null) ? cache.getItem(uri) : CacheItem.empty());
    }

    @Override
    public boolean hasItem(String uri) {
        if (cache != null) {
            return cache.hasItem(uri);
        }
        return false;
    }

    @Override
    public boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    @Override
    public String getFilePath(String uri) {
        // Returns an empty string instead of null when no map exists, and the same holds for the
        // directory and the uri lookup below.
        return ((cache != null) ? cache.getFilePath(uri) : "");
    }

    @Override
    public String getCacheDirectory() {
        return ((cache != null) ? cache.getDirectory() : "");
    }

    @Override
    public String getItemUri(String path) {
        return ((cache != null) ? cache.getItemUri(path) : "");
    }

    @Override
    public void setItemSize(String uri, int size) {
        if (cache != null) {
            cache.setSize(uri, size);
        }
    }

    @Override
    public void setItemState(
        String uri,
        CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.setState(uri, state);
        }
    }

    @Override
    public void setItemSizeAndState(
        String uri,
        int size,
        CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.setSizeAndState(uri, size, state);
        }
    }

    @Override
    public void setItemDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * True only for a non-null uri that is in the in-flight set, which may itself be null when
     * nothing is pending.
     */
    boolean isPending(String uri) {
        return ((pendingUris != null) &&
                (uri != null) &&
                pendingUris.contains(uri));
    }

    @Override
    public boolean downloadFile(String uri) {
        // Neither overwrites nor autoplays. With no autoplay intent, a finished download starts
        // nothing.
        return download(uri, false, false, /* intent */ null);
    }

    @Override
    public boolean download(
        String uri,
        boolean overwrite,
        boolean autoplay,
        PendingIntent autoplayIntent) {
        // A uri already in flight counts as accepted. No second download starts, and the counter
        // is not raised again.
        if (isPending(uri)) {
            return true;
        }

        if ((cache == null) || (uri == null) || (uri.length() <= 0)) {
            return false;
        }
        // Don't download if overwrite is false and this file is already cached.
        if (!overwrite && cache.isCached(uri)) {
            // A cached entry whose file has vanished falls through to this point and is downloaded
            // again.
            String path = cache.getFilePath(uri);
            File file = new File(path);
            if (file.exists()) {
                // The item is set back to READY, and listeners learn the path through
                // ALREADY_IN_CACHE instead of DOWNLOADED.
                cache.setState(uri, CacheItem.CacheItemState.READY);
                broadcastAlreadyInCache(uri, path);
                return true;
            }
        }
        // If we're not connected, return false.

        if (!ConnectivityChecker.isConnected()) {
            return false;
        }

        // The counter is raised and the notification shown only for a download that starts, since
        // only its end lowers the counter again.
        startForegroundNotification(
            getNotificationBuilder().
                setContentText("").
                build());

        // QUEUED is set before the downloader starts, which lets cancelDownload act on the uri at
        // once. Through statusBroadcaster it also marks the cache dirty.
        cache.setState(uri, CacheItem.CacheItemState.QUEUED);

        File cacheDir = new File(cache.getDirectory());
        cacheDir.mkdirs();
        // The download targets a temporary path recorded on the item. TO_PATH is then read back
        // from the map after setPath.
        String tempPath = cache.createTempPath(uri);
        cache.setPath(uri, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.FROM_URI", uri);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.TO_PATH", cache.getFilePath(uri));
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.AUTOPLAY", autoplay);
        // The current filename tags the download. When its broadcasts return, the receiver can
        // tell whether that file is still current, and it routes downloads for other files to
        // AudioCacheUpdater.
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null) {
            intent.putExtra("com.brilaRia.aghanimasnawa.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.OVERWRITE", false);
        ArrayList<String> list = new ArrayList<>();
        list.add("text/html");
        intent.putStringArrayListExtra(
            "com.brilaRia.aghanimasnawa.extra.UNACCEPTABLE_MIME_TYPES", list);
        startService(intent);
        // From here on, further download() calls for this uri return true at once, until a
        // finished, cancelled or failed broadcast removes it from the in-flight set.
        addPendingUri(uri);
        return true;
    }

    @Override
    public void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.CacheItemState state = cache.getState(uri);

        if ((state == CacheItem.CacheItemState.QUEUED) ||
            (state == CacheItem.CacheItemState.DOWNLOADING)) {
            Intent intent =
                new Intent("com.brilaRia.aghanimasnawa.FileDownloader.action.CANCEL", null, getApplicationContext(),
                           FileDownloader.class);
            intent.putExtra("com.brilaRia.aghanimasnawa.extra.FROM_URI", uri);
            intent.putExtra("com.brilaRia.aghanimasnawa.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.brilaRia.aghanimasnawa.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns false without a map, without a uri, without a connection as reported by
     * ConnectivityChecker, or without a cached entry. Otherwise it returns true at once, before
     * FileDeleteTask reports, and the outcome follows as DELETED or an error broadcast.
     */
    @Override
    public boolean deleteCacheItem(String uri) {
        if (cache == null || uri == null || uri.length() <= 0 ||
            !ConnectivityChecker.isConnected() || !cache.isCached(uri)) {
            return false;
        }
        String path = cache.getFilePath(uri);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                FileDeleteTask deleteTask =
                    new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean ok) {
                                // On success the entry stays in the map, marked as not downloaded
                                // and READY, so a later download() fetches it again.
                                if (ok) {
                                    cache.setDownloaded(uri, false);
                                    cache.setState(
                                        uri,
                                        CacheItem.CacheItemState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(
                                        uri,
                                        getString(
                                            R.string.unable_to_delete_file,
                                            path));
                                }
                            }
                        });
                deleteTask.execute(path);
            } else {
                // A file that is already gone needs no delete task. The entry is reset the same
                // way, but no broadcast is sent.
                cache.setDownloaded(uri, false);
                cache.setState(uri, CacheItem.CacheItemState.READY);
            }
        }
        return true;
    }

    //////////////////////////////////////////////////////////////////
    //
    // broadcasters and broadcast receivers
    //
    //////////////////////////////////////////////////////////////////

    // Listens to the cache map and broadcasts every status change.
    private StatusListener statusBroadcaster = new StatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.CacheItemState state) {
                // Every status change counts as a change to the cache. isCacheDirty compares this
                // time against the start of the last completed save.
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChange(uri, state.name());
                // The map's change is forwarded to the optional observer after the local broadcast
                // has been sent.
                if (statusObserver != null) {
                    statusObserver.onStatusChanged(uri, state);
                }
            }
        };

    /**
     * The state arrives as its enum constant name, for example DOWNLOADING, and listeners read it
     * from the STATUS extra.
     */
    void broadcastStatusChange(String uri, String state) {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.aghanimasnawa.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.STATUS", state);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.aghanimasnawa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage, but carries an empty FILE extra and no
     * ERROR_MESSAGE.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.aghanimasnawa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.aghanimasnawa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.FROM_URI", fromURI);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.aghanimasnawa.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.FROM_URI", fromURI);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.aghanimasnawa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.FROM_URI", fromURI);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.aghanimasnawa.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.aghanimasnawa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brilaRia.aghanimasnawa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brilaRia.aghanimasnawa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An optional second listener that statusBroadcaster forwards each change to. Null means there
     * is none.
     */
    private AudioCacheManager.StatusListener statusObserver;
    // Receivers

    public class FileDownloaderReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.
                getStringExtra("com.brilaRia.aghanimasnawa.extra.AUDIO_CACHE_FILENAME");
            // Downloads for another cache file are recorded there by AudioCacheUpdater.
            boolean isCurrent = (filename != null) &&
                filename.equals(currentFilename);
            if ("com.brilaRia.aghanimasnawa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.
                                 getStringExtra("com.brilaRia.aghanimasnawa.extra.FROM_URI");
                // Progress for a uri that neither belongs to the current file nor is known to the
                // current map is dropped.
                if ((uri == null) || (uri.length() <= 0) ||
                    (!isCurrent && !cache.hasItem(uri))) {
                    return;
                }
                String path = intent.
                                  getStringExtra("com.brilaRia.aghanimasnawa.extra.TO_PATH");
                cache.setState(uri, CacheItem.CacheItemState.DOWNLOADING);
                // Adding the uri here makes later download() calls for it return at once, even for
                // a download this instance did not start itself.
                addPendingUri(uri);
                broadcastDownloading(uri, path);
            }
            if ("com.brilaRia.aghanimasnawa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0)) {
                    return;
                }
                // Events for another file also reach this branch when the current map holds the
                // uri, and they are then sent on to AudioCacheUpdater below as well.
                if (isCurrent || cache.hasItem(uri)) {
                    String path = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.TO_PATH");
                    cache.setDownloaded(uri, true);
                    cache.setState(uri, CacheItem.CacheItemState.DOWNLOADED);
                    boolean autoplay =
                        intent.getBooleanExtra("com.brilaRia.aghanimasnawa.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                            intent.
                            getParcelableExtra("com.brilaRia.aghanimasnawa.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // Playback starts through the caller's PendingIntent once the item
                                // is marked downloaded. A cancelled PendingIntent is skipped.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore.
                            }
                        }
                    }
                    // The pending check is read before removal, because the counter is lowered
                    // below only if the uri was pending or the download belongs to the current
                    // file.
                    boolean isPending = isPending(uri);
                    if (pendingUris != null) {
                        pendingUris.remove(uri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    broadcastDownloaded(uri, path);
                    // Example: two downloads raise activeDownloads to 2. The first DOWNLOADED
                    // lowers it to 1, and the notification stays. The second lowers it to 0, which
                    // saves the cache if dirty and removes the notification.
                    if (isCurrent || isPending) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the updated cache.
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                // A download tagged with another cache file is recorded in that file by
                // AudioCacheUpdater, whether or not the current map was also updated above.
                if (!isCurrent) {
                    // Record the download in the cache file it belongs to.
                    String path = intent.
                                      getStringExtra("com.brilaRia.aghanimasnawa.extra.TO_PATH");
                    if ((filename != null) && (filename.length() > 0) &&
                        (uri != null) && (uri.length() > 0) &&
                        (path != null) && (path.length() > 0)) {
                        Intent updateIntent =
                            new Intent("com.brilaRia.aghanimasnawa.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                       AudioCacheService.this.getApplicationContext(),
                                       AudioCacheUpdater.class);
                        if (intent != null) {
                            // AUTOPLAY and AUTOPLAY_INTENT go along to the updater, whose SAVED
                            // broadcast starts playback for downloads from other files, unless
                            // playback was started above for a uri the current map holds.
                            updateIntent.putExtras(intent.getExtras());
                            if (cache.hasItem(uri)) {
                                updateIntent.putExtra("com.brilaRia.aghanimasnawa.extra.AUTOPLAY", false);
                            }
                        }
                        // For a uri the current map holds, the in-flight entry was removed and the
                        // counter lowered above, so the updater's SAVED finds the uri not pending
                        // and only rebroadcasts DOWNLOADED. For a uri the map lacks, SAVED does
                        // the removal and lowering itself.
                        updateIntent.putExtra("com.brilaRia.aghanimasnawa.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.brilaRia.aghanimasnawa.extra.KEY", uri);
                        updateIntent.putExtra("com.brilaRia.aghanimasnawa.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            if ("com.brilaRia.aghanimasnawa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 ||
                    (!isCurrent && !cache.hasItem(uri))) {
                    return;
                }
                // Missing byte counts read as 0.
                long progressBytes =
                    intent.getLongExtra("com.brilaRia.aghanimasnawa.extra.PROGRESS_BYTES", 0L);
                long totalBytes =
                    intent.getLongExtra("com.brilaRia.aghanimasnawa.extra.TOTAL_BYTES", 0L);
                String path = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.TO_PATH");
                // Example: a TO_PATH of /a/b/song.tmp gives song.tmp. A path that has only
                // backslashes is cut at the last backslash, and one with neither kind of separator
                // is shown whole.
                String displayName = "";
                if (path != null) {
                    displayName = path;
                    int slash = displayName.lastIndexOf('/');
                    if (slash < 0) {
                        slash = displayName.lastIndexOf('\\');
                    }
                    if (slash >= 0) {
                        displayName = displayName.substring(slash + 1);
                    }
                }
                // Reuses the shared builder and the foreground notification id, so progress
                // replaces the ongoing notification instead of adding a new one. The byte counts
                // are cast to int for setProgress.
                Notification notification =
                    getNotificationBuilder().
                        setContentText(displayName).
                        setProgress(
                            (int)totalBytes, (int)progressBytes, false).
                        build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if ("com.brilaRia.aghanimasnawa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 ||
                    (!isCurrent && !cache.hasItem(uri))) {
                    return;
                }
                // The map keeps the item as CANCELLED, and the temporary path set by download() is
                // left on it.
                cache.setState(uri, CacheItem.CacheItemState.CANCELLED);
                // The end of a cancelled download is counted the same way as a finished one, so
                // the foreground notification still goes away when the last download ends.
                if (isCurrent || isPending(uri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(uri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save the updated cache.
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
            if ("com.brilaRia.aghanimasnawa.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 ||
                    (!isCurrent && !cache.hasItem(uri))) {
                    return;
                }
                cache.setState(uri, CacheItem.CacheItemState.ERROR);
                String message = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.ERROR_MESSAGE");
                // A non-empty downloader message is forwarded in its own ERROR broadcast.
                // Otherwise the generic broadcastError is sent.
                if (message != null && message.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.brilaRia.aghanimasnawa.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.brilaRia.aghanimasnawa.extra.FILE", message);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                // A failed download also lowers the counter, so the service does not stay in the
                // foreground once its last download has failed.
                if (isCurrent || isPending(uri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(uri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save the updated cache.
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Completes the save in flight. Results for any name other than saverFilename are ignored.
     * Every outcome clears saverFilename, which lets the next save of that name start, and then
     * starts a load of pendingFilename if one is queued.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brilaRia.aghanimasnawa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.
                                      getStringExtra("com.brilaRia.aghanimasnawa.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    // Only a save of the current file that finished marks the cache clean, as of
                    // its start. Cancel and error leave it dirty so the next save tries again.
                    if (filename.equals(currentFilename)) {
                        lastSaveTime = saverStartTime;
                    }
                    broadcastSaved(filename);
                    saverFilename = "";
                    if (pendingFilename != null &&
                        pendingFilename.length() > 0) {
                        loadCacheFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.brilaRia.aghanimasnawa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.
                                      getStringExtra("com.brilaRia.aghanimasnawa.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    // A cancelled save leaves lastSaveTime untouched, so the cache stays dirty and
                    // the next save request writes it again.
                    broadcastCancelled(filename);
                    saverFilename = "";
                    if (pendingFilename != null &&
                        pendingFilename.length() > 0) {
                        loadCacheFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.brilaRia.aghanimasnawa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    broadcastError();
                    saverFilename = "";
                    if (pendingFilename != null &&
                        pendingFilename.length() > 0) {
                        loadCacheFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for plain loads and for merge-and-delete loads. The
     * MERGE_AND_DELETE extra on each result chooses between the two paths.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brilaRia.aghanimasnawa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.
                                      getStringExtra("com.brilaRia.aghanimasnawa.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {
                    if (!intent.
                            getBooleanExtra(
                                "com.brilaRia.aghanimasnawa.extra.MERGE_AND_DELETE", false)) {
                        // A plain load takes effect only if its file is still current. Results for
                        // a file that has since been switched away from are dropped here.
                        if (filename.equals(currentFilename)) {
                            // setCurrentFile(filename, true) re-reads the table, so the map stored
                            // under filename becomes current. If that map is not the current one,
                            // the current map's items are merged into it first.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // Marking a change after the load makes the next saveCurrentCache
                            // write the file, even if no item changes afterwards.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loaderFilename = "";
                        }
                        return;
                    }
                    if (filename.length() <= 0) {
                        return;
                    }
                    if (filename.equals(currentFilename)) {
                        return;
                    }
                    // The merge source is whatever map the table holds under filename. Without
                    // one, nothing is merged and the file is kept.
                    AudioCacheMap cache = getCache(filename);
                    if (cache == null) {
                        return;
                    }
                    // The loaded map is about to become current, so it takes this service's
                    // listeners.
                    cache.fileDeleteListener = fileDeleteListener;
                    cache.statusListener = statusBroadcaster;
                    // Merge the current cache into the loaded one and make
                    // the loaded one current.
                    if (cache != AudioCacheService.this.cache &&
                        AudioCacheService.this.cache != null) {
                        cache.mergeFrom(AudioCacheService.this.cache);
                    }
                    AudioCacheService.this.cache = cache;
                    // The merged map is stored under the current name, which does not change here.
                    // Later saves therefore write the merged items to the current file.
                    putCache(currentFilename, AudioCacheService.this.cache);
                    // getFileStreamPath resolves filename inside the app's private files
                    // directory. The file is deleted because its items now live in the current
                    // map, and the result of that delete is ignored.
                    File cacheFile = getFileStreamPath(filename);
                    final String path = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        FileDeleteTask deleteTask =
                            new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean ok) {
                                    }
                                });
                        deleteTask.execute(path);
                    }
                    // Setting the flag and removing the table entry make mergeAndDeleteFile skip
                    // this name from now on and drop the merged map's name from the table.
                    markNotFound(AudioCacheService.this, filename);
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }

                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                }
            } else if ("com.brilaRia.aghanimasnawa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.
                                      getStringExtra("com.brilaRia.aghanimasnawa.extra.FILENAME");
                if ((filename != null) && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            } else if ("com.brilaRia.aghanimasnawa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.
                                      getStringExtra("com.brilaRia.aghanimasnawa.extra.FILENAME");
                // A merge source that does not exist is flagged, so later mergeAndDeleteFile calls
                // skip it. No error is broadcast in this case.
                if (intent.
                        getBooleanExtra(
                            "com.brilaRia.aghanimasnawa.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // A plain load whose file was not found ends as a generic error, and the load slot
                // is freed for a later try.
                if ((filename != null) && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }
            } else if ("com.brilaRia.aghanimasnawa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.
                                      getStringExtra("com.brilaRia.aghanimasnawa.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored and leave the file unflagged, so
                // a later mergeAndDeleteFile call tries again.
                if (!intent.
                        getBooleanExtra(
                            "com.brilaRia.aghanimasnawa.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads tagged with another cache file. SAVED starts
     * playback when asked and rebroadcasts DOWNLOADED. For a uri that is still pending, every
     * outcome also removes it from the in-flight set and lowers activeDownloads, saving and
     * leaving the foreground when the count reaches zero.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brilaRia.aghanimasnawa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String toPath =
                    intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.PATH");
                boolean autoplay =
                    intent.getBooleanExtra("com.brilaRia.aghanimasnawa.extra.AUTOPLAY", false);
                // AUTOPLAY is false here when FileDownloaderReceiver already started playback for
                // a uri in the current map.
                if (autoplay) {
                    PendingIntent autoplayIntent =
                        intent.
                            getParcelableExtra(
                                "com.brilaRia.aghanimasnawa.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore
                        }
                    }
                }
                if (isPending(key)) {
                    // isPending has just confirmed that the set exists and holds key, so no null
                    // check is needed here.
                    pendingUris.remove(key);
                    if (pendingUris.isEmpty()) {
                        pendingUris = null;
                    }
                    broadcastDownloaded(key, toPath);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                } else {
                    // The download was already counted by FileDownloaderReceiver, so only the
                    // rebroadcast remains to be done.
                    broadcastDownloaded(key, toPath);
                }
            } else if ("com.brilaRia.aghanimasnawa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.KEY");
                // Cancel and error from the updater matter only for a uri still in flight.
                // Otherwise the counter was already lowered when the download ended.
                if (key == null || key.length() <= 0 ||
                    !isPending(key)) {
                    return;
                }
                if (pendingUris != null) {
                    pendingUris.remove(key);
                    if (pendingUris.isEmpty()) {
                        pendingUris = null;
                    }
                }
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            } else if ("com.brilaRia.aghanimasnawa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.KEY");
                if (key == null || key.length() <= 0 ||
                    !isPending(key)) {
                    return;
                }
                if (pendingUris != null) {
                    pendingUris.remove(key);
                    if (pendingUris.isEmpty()) {
                        pendingUris = null;
                    }
                }
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            }
        }
    }

}
