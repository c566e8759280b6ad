package com.brilaRia.aghanimasnawa;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and tracks, and the metadata the playlist managers carry over when
 * they expand it. Each manager copies a different few of the metadata fields, so the playlist
 * holds all of them. PlaylistLoader keeps playlists in app-private storage and PlaylistExpander
 * builds a new one from parallel track arrays.
 */
public class Playlist {
    public String id;
    public String title;
    /**
     * Never null; a new playlist starts with an empty list.
     */
    public List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * A new metadata field must be added to putMetadata, getMetadata and PlaylistExpander's build,
     * or it is lost on save or on expand.
     */
    public String description;
    public String album;
    public String artist;
    public String genre;
    public String author;
    public String coverImage;
    public String basePath;
    public String artworkUrl;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public String url;
    public String extras;
    public String directory;
    public String imageName;

    /**
     * Creates an empty playlist; the player screens start from one of these and expand it.
     */
    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Writes the metadata fields under their own names; putOpt leaves out the ones that are null.
     */
    private void putMetadata(JSONObject json) throws JSONException {
        json.putOpt("description", description);
        json.putOpt("album", album);
        json.putOpt("artist", artist);
        json.putOpt("genre", genre);
        json.putOpt("author", author);
        json.putOpt("coverImage", coverImage);
        json.putOpt("basePath", basePath);
        json.putOpt("artworkUrl", artworkUrl);
        json.putOpt("creator", creator);
        json.putOpt("info", info);
        json.putOpt("annotation", annotation);
        json.putOpt("image", image);
        json.putOpt("url", url);
        json.putOpt("extras", extras);
        json.putOpt("directory", directory);
        json.putOpt("imageName", imageName);
    }

    /**
     * A key left out by putMetadata reads back as null, so null fields survive a save and load
     * unchanged.
     */
    private void getMetadata(JSONObject json) {
        description = getString(json, "description");
        album = getString(json, "album");
        artist = getString(json, "artist");
        genre = getString(json, "genre");
        author = getString(json, "author");
        coverImage = getString(json, "coverImage");
        basePath = getString(json, "basePath");
        artworkUrl = getString(json, "artworkUrl");
        creator = getString(json, "creator");
        info = getString(json, "info");
        annotation = getString(json, "annotation");
        image = getString(json, "image");
        url = getString(json, "url");
        extras = getString(json, "extras");
        directory = getString(json, "directory");
        imageName = getString(json, "imageName");
    }

    /**
     * Null for a name that was left out, where optString would give "".
     */
    private static String getString(JSONObject json, String name) {
        // A value stored as JSON null also reads as null.
        return json.isNull(name) ? null : json.optString(name);
    }

    /**
     * Reads and writes a playlist as one JSON object in a file in app-private storage, together
     * with the time it was saved. The playlist managers run load and save on their worker thread
     * and set state to CANCELLED from the main thread; both check it between steps and stop.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so the worker thread sees CANCELLED as soon as the main thread sets it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch: read by load, set by save.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved as filename. A missing file throws FileNotFoundException, an
         * unreadable or malformed one IOException, and both leave the loader FAILED. A cancel
         * stops it where it stands, with no playlist, and leaves it CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before load stays CANCELLED and throws nothing.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                String text = readText(context.openFileInput(filename));
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                // A saved playlist whose id or title was null reads back with null there.
                Playlist loaded = new Playlist(getString(json, "id"), getString(json, "title"));
                loaded.getMetadata(json);
                // A file without "tracks" or "timestamp" throws JSONException and so ends FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(getString(track, "title"),
                            getString(track, "description"), getString(track, "location"),
                            getString(track, "type")));
                }
                timestamp = json.getLong("timestamp");
                // Assigned only after every track and the timestamp are read, so a cancel or
                // failure part way never leaves a half-built playlist here.
                playlist = loaded;
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSONException is wrapped so callers only need to handle IOException.
                throw new IOException(filename + " does not hold a playlist", e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist load read, or null if it did not finish.
         */
        public Playlist read(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist as filename, stamped with the current time. A cancel before the
         * file is opened throws InterruptedIOException and writes nothing, so the managers report
         * the save as failed; once writing has begun it runs to the end.
         */
        public void save(Context context, String filename) throws IOException {
            if (isCancelled()) {
                throw new InterruptedIOException("Saving " + filename + " was cancelled");
            }
            state = LoaderState.RUNNING;
            String text;
            try {
                // The timestamp field is updated even if the save then fails or is cancelled.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // putOpt leaves out a null id or title, and load reads them back as null.
                json.putOpt("id", playlist.id);
                json.putOpt("title", playlist.title);
                playlist.putMetadata(json);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.putOpt("title", item.title);
                    track.putOpt("description", item.description);
                    track.putOpt("location", item.location);
                    track.putOpt("type", item.type);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                text = json.toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write " + filename, e);
            }
            // Checked again after the text is built, because building it can take a while for many
            // tracks.
            if (isCancelled()) {
                throw new InterruptedIOException("Saving " + filename + " was cancelled");
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // UTF-8 here matches the decoding in readText.
                output.write(text.getBytes("UTF-8"));
            } finally {
                // The stream is closed even when the write throws.
                output.close();
            }
            state = LoaderState.DONE;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static String readText(InputStream input) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // Decoded only after all bytes are in, so a multi-byte character split between two
                // reads is still decoded whole.
                return bytes.toString("UTF-8");
            } finally {
                // The input is closed on every path, including a failed read.
                input.close();
            }
        }
    }

    /**
     * Builds a playlist with the given id and title from four parallel arrays, one track per
     * index, carrying over the metadata set on it. cancel() may be called from the main thread
     * while addTracks runs on a worker thread.
     */
    public static class PlaylistExpander {
        public String description;
        public String album;
        public String artist;
        public String genre;
        public String author;
        public String coverImage;
        public String basePath;
        public String artworkUrl;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public String url;
        public String extras;
        public String directory;
        public String imageName;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Goes through the same steps as a loader's; FAILED marks arrays that do not line up.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per index: titles[i], descriptions[i], files[i] as its location and
         * trackTypes[i]. Arrays that are missing or of different lengths add nothing and make
         * build() return null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Returns this even when cancelled, so chained calls still work and build() then gives
            // null.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // For example, three files with two titles mark the expander FAILED and add no track.
            // Empty arrays of equal length are accepted and give a playlist with no tracks.
            if (files == null || titles == null || descriptions == null || trackTypes == null
                    || titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                state = PlaylistLoader.LoaderState.FAILED;
                return this;
            }
            for (int i = 0; i < files.length; i++) {
                // A cancel part way leaves some tracks added, but build() then returns null.
                if (isCancelled()) {
                    return this;
                }
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The new playlist, or null if the arrays did not line up or the expander was cancelled.
         */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            // The tracks are copied into the playlist's own list, so later addTracks calls do not
            // change a playlist already built.
            playlist.tracks.addAll(tracks);
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.author = author;
            playlist.coverImage = coverImage;
            playlist.basePath = basePath;
            playlist.artworkUrl = artworkUrl;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.url = url;
            playlist.extras = extras;
            playlist.directory = directory;
            playlist.imageName = imageName;
            // build() can be called again, and each call gives a new Playlist.
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
