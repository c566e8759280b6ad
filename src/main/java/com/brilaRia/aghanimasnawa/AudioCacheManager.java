package com.brilaRia.aghanimasnawa;

import android.app.PendingIntent;

/**
 * What a client of the audio cache sees of AudioCacheService through its LocalBinder: the
 * current cache file, the items cached under it, and downloads into the cache folder.
 */
public interface AudioCacheManager {

    /**
     * Told of every change of a cached item's state.
     */
    interface StatusListener {
        /**
         * AudioCacheMap calls this only when the new state differs from the old one, and on the
         * thread that made the change.
         */
        void onStatusChanged(String uri, CacheItem.CacheItemState state);
    }

    /**
     * Makes filename the cache file whose map is current, loading it when it is not in memory.
     */
    void setCurrentFile(String filename);

    /**
     * Merges the cache file filename into the current one and deletes that file.
     */
    void mergeAndDeleteFile(String filename);

    CacheItem getCacheItem(String uri);

    /**
     * This is true for any item the map holds, downloaded or not. isCached is the downloaded
     * check.
     */
    boolean hasItem(String uri);

    /**
     * True when uri has been downloaded into the cache.
     */
    boolean isCached(String uri);

    /**
     * The cache file path of uri, or "" when it has none.
     */
    String getFilePath(String uri);

    /**
     * The folder downloads go to.
     */
    String getCacheDirectory();

    /**
     * The uri whose cache file is path, or "" when none is.
     */
    String getItemUri(String path);

    void setItemSize(String uri, int size);

    void setItemState(String uri, CacheItem.CacheItemState state);

    void setItemSizeAndState(String uri, int size, CacheItem.CacheItemState state);

    void setItemDownloaded(String uri, boolean downloaded);

    /**
     * Downloads uri into the cache unless it is already there.
     */
    boolean downloadFile(String uri);

    /**
     * Downloads uri into the cache. With autoplay, autoplayIntent is sent once the file is there.
     */
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /**
     * Stops the queued or running download of uri.
     */
    void cancelDownload(String uri);

    /**
     * Deletes the cached file of uri, so it is no longer cached.
     */
    boolean deleteCacheItem(String uri);
}
