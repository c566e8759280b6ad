package com.brilaRia.aghanimasnawa;

/**
 * One uri of an AudioCacheMap: the file it is downloaded to, its size, its state and whether the
 * download finished.
 */
public class CacheItem {

    public enum CacheItemState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String uri;
    /**
     * The file the uri is downloaded to, or "" before a download is started.
     */
    public String path;
    /**
     * Starts at 0 and stays 0 until a download sets it.
     */
    public int size;
    public CacheItemState state;
    /**
     * True once the file at path holds the whole download.
     */
    public boolean downloaded;

    /**
     * A new item has no path, size 0, state READY and is not downloaded.
     */
    public CacheItem(String uri) {
        this.uri = uri;
        this.path = "";
        this.size = 0;
        this.state = CacheItemState.READY;
        this.downloaded = false;
    }

    /**
     * Copies every field. Changing the copy's path, state or flags leaves the original as it was,
     * since strings and enums are immutable.
     */
    CacheItem(CacheItem other) {
        this.uri = other.uri;
        this.path = other.path;
        this.size = other.size;
        this.state = other.state;
        this.downloaded = other.downloaded;
    }

    /**
     * The item answered for a uri the map does not hold: no path, READY, not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
