/*
 * Background service that loads, expands and saves a playlist, taking each request as an intent
 * and handling them one after another on its worker thread. Each request records a status in a
 * volatile field and in private shared preferences, so static helpers such as readStatus can
 * report progress to other components. Results go out as local broadcasts carrying a filename,
 * playlist id or status. The working playlist sits in a static field that load and expand replace
 * and that save reads. Cancel intents are caught in onStartCommand on the main thread, where they
 * flag the running loader or expander as cancelled.
 */
package com.brilaRia.aghanimasnawa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.brilaRia.aghanimasnawa.Playlist.PlaylistExpander;
import com.brilaRia.aghanimasnawa.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Loader and expander are volatile because the worker thread assigns them while onStartCommand
     * and onDestroy, on the main thread, read them to cancel.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Last status set by setStatus; broadcastError and the not-loaded broadcast report its name,
     * while the static helpers read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Name of the private preferences file that holds the persisted status under the STATUS key.
     */
    static final String PREFS_NAME = "com.brilaRia.aghanimasnawa.Audioplayer_1585524993_bae6fb4aec.PlaylistManager";
    /**
     * Set in onCreate; every broadcast goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent in onStartCommand and checked by the load and expand branches.
     */
    private volatile boolean cancelled;

    public static final String EXTRA_FILENAME = "com.brilaRia.aghanimasnawa.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.brilaRia.aghanimasnawa.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.brilaRia.aghanimasnawa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brilaRia.aghanimasnawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brilaRia.aghanimasnawa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MS = "com.brilaRia.aghanimasnawa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.brilaRia.aghanimasnawa.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.brilaRia.aghanimasnawa.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPAND = "com.brilaRia.aghanimasnawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = "STATUS";
    /**
     * Maximum playlist age used when a load intent carries no max-age extra: one day. Intents from
     * createLoadIntent always carry 0, which disables the age check.
     */
    private static final long DEFAULT_MAX_AGE_MS = DateUtils.DAY_IN_MILLIS;
    private static final String ACTION_LOAD = "com.brilaRia.aghanimasnawa.Audioplayer_1585524993_bae6fb4aec.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brilaRia.aghanimasnawa.Audioplayer_1585524993_bae6fb4aec.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brilaRia.aghanimasnawa.Audioplayer_1585524993_bae6fb4aec.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brilaRia.aghanimasnawa.Audioplayer_1585524993_bae6fb4aec.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.brilaRia.aghanimasnawa.Audioplayer_1585524993_bae6fb4aec.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.brilaRia.aghanimasnawa.Audioplayer_1585524993_bae6fb4aec.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brilaRia.aghanimasnawa.Audioplayer_1585524993_bae6fb4aec.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.brilaRia.aghanimasnawa.Audioplayer_1585524993_bae6fb4aec.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.brilaRia.aghanimasnawa.Audioplayer_1585524993_bae6fb4aec.PlaylistManager.broadcast.ERROR";
    /**
     * Playlist shared by all instances: load and expand replace it on success, and save and expand
     * read it.
     */
    private static Playlist currentPlaylist;

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1585524993_bae6fb4aec_PlaylistManager");
    }

    /**
     * Builds a load request with max age 0, so loadPlaylist accepts the saved playlist whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when it is stale, missing, unreadable or the loader was
     * cancelled; every case except cancellation records a status. Example: with maxAgeMillis of
     * one day and a timestamp two days old, the age exceeds the limit, the status becomes STALE
     * and nothing is read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long nowMillis = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAgeMillis = nowMillis - loader.timestamp;
                    // A negative age means a timestamp in the future and also counts as stale; a
                    // max age of 0 or less skips the check entirely.
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent stores the playlist
                        // and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, returning UNKNOWN when preferences are unavailable or nothing
     * has been stored yet. It works from any context, not only the service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns PREFS_NAME with a trailing dot; the status itself is stored under PREFS_NAME without
     * it.
     */
    public static String getPreferencesName() {
        return PREFS_NAME + '.';
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only when the playlist is non-null and the filename non-empty. Any other input, or an
     * IOException from the loader, ends in ERROR_SAVING and an error broadcast carrying the
     * filename. A successful save broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one wrapping the playlist, which onDestroy leaves
            // alone while the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before persisting, and broadcastError reads the field, so an error
     * broadcast reports the status just set.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status; filename and playlist id are added only when non-null, so
     * receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return AudioplayerPlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = AudioplayerPlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = AudioplayerPlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not flagged while the status is SAVING, so a save in progress is not
        // cancelled; pending or running loads and expansions are flagged cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent, or one with no known action, is ignored.
        if (intent != null) {
            String requestedPlaylistId;
            String requestedFilename;
            long maxAgeMs;
            Playlist playlist = null;

            final String action = intent.getAction();

            /* Load a specified playlist but only if it is not too old.
             If it is too old, don't reload, but instead send a broadcast announcing this. */
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any check so isLoadingOrExpanding reports the
                // request at once.
                setStatus(PlaylistStatus.LOADING);
                requestedFilename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);
                if (requestedFilename == null || "".equals(requestedFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(requestedFilename, null);
                } else {
                    playlist = loadPlaylist(requestedFilename, maxAgeMs);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if loadPlaylist already returned a playlist.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(requestedFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            outIntent.putExtra(EXTRA_FILENAME, requestedFilename);
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                    } else {
                        // A load that did not produce a playlist lands here; the status extra
                        // tells receivers why, for example STALE or NOT_FOUND.
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, requestedFilename);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist, so a load must have succeeded first.
                playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    requestedPlaylistId = playlist.id;
                    // Each id names a string array resource; missing extras default to 0.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the boolean extra and a filename that is not empty;
                    // a missing filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(saveFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);

                    // A cancel that arrived before this point ends the request without building
                    // anything or reaching the later status checks.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else {
                        if (playlist == null) {
                            playlist = null;
                        } else {
                            Resources resources = getResources();
                            if (resources == null) {
                                playlist = null;
                            } else {
                                // The expander starts from the current playlist's id and title and
                                // copies its description, album, artist and genre; the four arrays
                                // are added as tracks before build produces the new playlist.
                                expander = new PlaylistExpander(playlist.id, playlist.title);
                                if (expander == null) {
                                    playlist = null;
                                } else {
                                    String[] files = resources.getStringArray(filesResourceId);
                                    String[] titles = resources.getStringArray(titlesResourceId);
                                    String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                    expander.description = playlist.description;
                                    expander.album = playlist.album;
                                    expander.artist = playlist.artist;
                                    expander.genre = playlist.genre;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation during expansion wins over a built playlist, so no EXPANDED
                    // broadcast follows a cancel.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, requestedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the current playlist is replaced and
                        // PLAYLIST_EXPANDED is broadcast with the playlist id.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                        // The save runs in the same request, so the status moves on from EXPANDED
                        // to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, requestedPlaylistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // When inputs are valid, savePlaylist sets SAVING again before writing the current
                // playlist to the requested filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the worker handles it, so a cancel
     * takes effect while an earlier request is still running; super still queues the cancel
     * intent, which then does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
