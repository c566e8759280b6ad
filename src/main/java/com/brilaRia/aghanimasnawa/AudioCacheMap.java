package com.brilaRia.aghanimasnawa;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The CacheItems of one cache file, by uri, least recently used first. It holds at most size
 * items: adding one more pushes out the least recently used item and deletes its downloaded file.
 * Its methods are synchronized because AudioCacheSaver writes it out on its worker thread while
 * AudioCacheService goes on changing it on the main thread.
 */
public class AudioCacheMap {

    /**
     * Told of the deletions the map makes itself when it pushes an item out.
     */
    public interface FileDeleteListener {
        void onDeleted(String uri, String path, boolean ok);
    }

    /**
     * A map that holds nothing. AudioCacheService never sets a listener on it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder, under external storage, that every map downloads to.
     */
    private static final String DIRECTORY = "Android/data/com.brilaRia.aghanimasnawa/cache/audio";

    /**
     * Told of every state change, on the thread that made it.
     */
    public AudioCacheManager.StatusListener statusListener;
    public FileDeleteListener fileDeleteListener;

    /**
     * The most items the map holds. A value of 0 or less holds none.
     */
    private final int size;
    /**
     * In access order, so iteration starts at the least recently used item.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, FileDeleteListener fileDeleteListener) {
        this.size = size;
        this.fileDeleteListener = fileDeleteListener;
        // 16 and 0.75 are the usual capacity and load factor. true selects access order.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
    }

    /**
     * The item of uri, or CacheItem.empty() when the map does not hold it.
     */
    public synchronized CacheItem getItem(String uri) {
        // get counts as a use in access order, so these getters move the item to the most recently
        // used end. containsKey in hasItem does not.
        CacheItem item = items.get(uri);
        return ((item != null) ? item : CacheItem.empty());
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True when the download of uri has finished. Whether the file is still there is not checked.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.downloaded;
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return ((item != null) ? item.path : "");
    }

    /**
     * The map has no Context, so it names the app's folder under external storage itself.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    /**
     * The uri whose file is path, or "" when no item has that path.
     */
    public synchronized String getItemUri(String path) {
        // Iterating values does not reorder. If two items share a path, the least recently used
        // one wins.
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return item.uri;
            }
        }
        return "";
    }

    public synchronized CacheItem.CacheItemState getState(String uri) {
        // An unknown uri reads the state of CacheItem.empty() and is not added.
        return getItem(uri).state;
    }

    public synchronized void setSize(String uri, int size) {
        // Each setter goes through obtain, so an unknown uri is added and may push out the least
        // recently used item.
        obtain(uri).size = size;
    }

    public synchronized void setState(String uri, CacheItem.CacheItemState state) {
        changeState(obtain(uri), state);
    }

    public synchronized void setSizeAndState(String uri, int size, CacheItem.CacheItemState state) {
        CacheItem item = obtain(uri);
        item.size = size;
        changeState(item, state);
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    public synchronized void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    /**
     * A path in getDirectory() for the download of uri: a hash of the uri, so each uri has its own
     * file, ending in the extension of the uri's last path segment, if it has one.
     */
    public String createTempPath(String uri) {
        String name;
        try {
            // The same uri always gives the same 40-character name, so a repeated download goes to
            // the same file.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(uri.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps the leading zero, so byte 0x0a gives "0a" and every byte gives two
                // characters.
                hex.append(String.format("%02x", b));
            }
            name = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // This fallback is at most 8 hex digits, so different uris may share a name.
            name = Integer.toHexString(uri.hashCode());
        }
        // "http://host/music/song.mp3?x=1" gives ".mp3".
        String segment = uri.replaceFirst("[?#].*$", "");
        segment = segment.substring(segment.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        // Only tails of up to 6 characters including the dot are kept: ".mp3" (4) and ".flac" (5)
        // are kept, ".backup1" (8) is not.
        if (dot >= 0 && segment.length() - dot <= 6) {
            name += segment.substring(dot);
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Adds copies of the items of other, which replace the items this map holds for the same
     * uris. The listeners are not told: the caller marks the change itself.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The copies are taken under other's lock and put under this one, never holding both. This
        // means two maps merging into each other cannot deadlock, and no CacheItem is shared
        // between maps.
        List<CacheItem> copies = new ArrayList<CacheItem>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(new CacheItem(item));
            }
        }
        synchronized (this) {
            for (CacheItem item : copies) {
                // Merged items arrive least recently used first, so their order is kept. If other
                // holds more than size items, only the last size remain, and older items of this
                // map are pushed out with their files deleted.
                put(item);
            }
        }
    }

    /**
     * Writes the map as JSON: its size and its items, least recently used first.
     */
    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Items are written least recently used first, and read puts them back in that order,
            // so the order survives a round trip.
            for (CacheItem item : items.values()) {
                JSONObject json = new JSONObject();
                json.put("uri", item.uri);
                json.put("path", item.path);
                json.put("size", item.size);
                json.put("state", item.state.name());
                json.put("downloaded", item.downloaded);
                array.put(json);
            }
            JSONObject json = new JSONObject();
            json.put("size", size);
            json.put("items", array);
            // out is left open. The caller closes it.
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map written by write. It has no listeners yet.
     */
    public static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            // put applies the size while reading, so items past size are pushed out and their
            // downloaded files deleted, with no listener told.
            AudioCacheMap map = new AudioCacheMap(json.getInt("size"), null);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); ++i) {
                JSONObject itemJson = array.getJSONObject(i);
                CacheItem item = new CacheItem(itemJson.getString("uri"));
                item.path = itemJson.getString("path");
                item.size = itemJson.getInt("size");
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // reported below as IOException.
                item.state = CacheItem.CacheItemState.valueOf(itemJson.getString("state"));
                item.downloaded = itemJson.getBoolean("downloaded");
                map.put(item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * The item of uri, added first when the map does not hold it.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            put(item);
        }
        return item;
    }

    private void changeState(CacheItem item, CacheItem.CacheItemState state) {
        // Setting the same state again sends no event.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(item.uri, state);
            }
        }
    }

    /**
     * Puts item in as the most recently used one, then pushes out the least recently used items
     * past size, deleting their downloaded files.
     */
    private void put(CacheItem item) {
        // A uri already held is replaced and moved to the end. The new item is the last one, so it
        // is pushed out only when size is below 1.
        items.put(item.uri, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // iterator.remove keeps the iteration valid while entries are dropped. hasNext stops the
        // loop once the map is empty.
        while (items.size() > size && iterator.hasNext()) {
            CacheItem eldest = iterator.next().getValue();
            iterator.remove();
            // Items never downloaded or without a path have no file and are dropped silently.
            if (eldest.downloaded && eldest.path.length() > 0) {
                File file = new File(eldest.path);
                // A file that is already gone counts as deleted.
                boolean ok = !file.exists() || file.delete();
                if (fileDeleteListener != null) {
                    fileDeleteListener.onDeleted(eldest.uri, eldest.path, ok);
                }
            }
        }
    }
}
