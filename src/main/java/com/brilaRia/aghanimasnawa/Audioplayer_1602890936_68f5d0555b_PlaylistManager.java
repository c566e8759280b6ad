/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action. Each outcome goes out as a local broadcast. The status
 * is kept both in a volatile field and in private SharedPreferences, so the static helpers can
 * query it from other components without a service instance. The static currentPlaylist is written
 * by a successful load or expand and read by EXPAND and SAVE, so those requests need a prior load
 * or a setCurrentPlaylist call. CANCEL is acted on in onStartCommand, on the main thread, by
 * setting a flag and cancelling the active loader or expander while the worker is still busy.
 */
package com.brilaRia.aghanimasnawa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602890936_68f5d0555b_PlaylistManager extends IntentService {

    /**
     * Every private action and public broadcast action starts with this prefix; getActionPrefix
     * exposes it so receivers can match any broadcast from this service.
     */
    private static final String ACTION_PREFIX = "com.brilaRia.aghanimasnawa.Audioplayer_1602890936_68f5d0555b.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.brilaRia.aghanimasnawa.";
    /**
     * Used only when a load intent has no max-age extra; createLoadIntent always sets 0, so loads
     * built there skip the age check.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    public static final String EXTRA_FILENAME = "com.brilaRia.aghanimasnawa.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.brilaRia.aghanimasnawa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String STATUS_PREFERENCE = "com.brilaRia.aghanimasnawa.Audioplayer_1602890936_68f5d0555b.PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    /**
     * Static so the last loaded or expanded playlist outlives each service instance; it is the
     * source for EXPAND and SAVE and is what getCurrentPlaylist returns.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService requires a name, which it uses for its worker thread.
     */
    public Audioplayer_1602890936_68f5d0555b_PlaylistManager () {
        super(Audioplayer_1602890936_68f5d0555b_PlaylistManager.class.getSimpleName());
    }

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Its name() is copied into error and not-loaded broadcasts, so it must be set before any of
     * them is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand assigns this, and only to true; once set, every later load or expand on
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate and used by every broadcast, so broadcasts reach only receivers in this
     * app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static methods for creating intents.
     */

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the staleness test in loadPlaylist, which only checks age when
        // the value is above zero.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1602890936_68f5d0555b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, when the file is stale, missing or
     * unreadable; every path except cancel also records a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        // Try, and catch if playlist file does not exist
        Playlist playlist = null;
        // Assigned to the field before loading so onStartCommand and onDestroy can cancel it while
        // load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of this
                // call rather than after the file read.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled loader returns null with no status change, leaving onHandleIntent to
                // record CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: timestamp 1,000 and now 5,000 gives an age of 4,000 ms, fresh under the
                // one-day default. A negative age means the saved timestamp is later than now, and
                // that is also treated as stale.
                long loaderAge = currentTimeMillis - playlistLoader.timestamp;
                if (maxAgeMilliSecs > 0 && (loaderAge < 0 || loaderAge > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is read only after the age test passes, so a stale file yields
                    // null with STALE recorded.
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Hand the loaded playlist to the audio service
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; swapping the order would report a missing file as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static methods for storing and retrieving status.
     */

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when the preference file or the key is absent, for example before
        // any request has run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(
                Audioplayer_1602890936_68f5d0555b_PlaylistManager.STATUS_PREFERENCE, MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS_PREFERENCE_KEY)) {
            // valueOf needs an exact constant name; putStatus stores status.name(), so written
            // values read back unchanged.
            status = PlaylistStatus.valueOf(pref.getString(STATUS_PREFERENCE_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Lets a caller supply the source playlist for EXPAND and SAVE without running a load.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to write it; onDestroy leaves it uncancelled while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for rejected input and for an IOException thrown while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field serves this instance's broadcasts; the preference serves readStatus in other
     * components, so both must be updated together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREFERENCE_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(Audioplayer_1602890936_68f5d0555b_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(Audioplayer_1602890936_68f5d0555b_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(STATUS_PREFERENCE, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                prefEditor.commit();
            }
        }
    }

    /**
     * Each caller sets the status first, because that status name is the only failure reason the
     * broadcast carries.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(Audioplayer_1602890936_68f5d0555b_PlaylistManager.BROADCAST_ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(Audioplayer_1602890936_68f5d0555b_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(Audioplayer_1602890936_68f5d0555b_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(Audioplayer_1602890936_68f5d0555b_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These three checks read the persisted status, not the field, so they work from any context
     * even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, but not while saving, since the save also
        // runs through playlistLoader.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is validated, so isLoadingOrExpanding
                // reports true from the start of the request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra means the one-day default; an explicit 0 turns the age check off.
                long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, Audioplayer_1602890936_68f5d0555b_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING and no file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Only broadcast result if not cancelled
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Any of the three cancellation signals overrides whatever status
                        // loadPlaylist recorded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist == null) {
                        // The status carried here is the one loadPlaylist recorded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, which tells receivers why nothing loaded.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(Audioplayer_1602890936_68f5d0555b_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoaded);
                    } else {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loaded);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is copied to a local so a later change to currentPlaylist does not
                // affect this expansion.
                Playlist source = currentPlaylist;
                Playlist result = null;
                String sourcePlaylistId = null;
                if (source != null) {
                    sourcePlaylistId = source.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // The save flag is read unless the filename is the empty string; otherwise no
                    // save follows the expansion.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before the work starts stops here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        // Get resources, then create a playlist expander and
                        // use it to expand the playlist
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts with the source's id and title, then copies
                            // directory, description, author and image name, so only the track
                            // list changes.
                            playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (playlistExpander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);
                                playlistExpander.directory = source.directory;
                                playlistExpander.description = source.description;
                                playlistExpander.author = source.author;
                                playlistExpander.imageName = source.imageName;
                                // The four parallel string arrays supply file, title, description
                                // and type for each added track.
                                result = playlistExpander.addTracks(filenames, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Only broadcast result if not cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Catches a cancel that arrived during addTracks or build; the result is
                        // discarded and no EXPANDED broadcast is sent.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }

                    if (result != null) {
                        // EXPANDED is recorded before the callbacks, so anything that reads the
                        // status from them sees the finished state.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service, the broadcast and the cache all get the expanded
                        // result.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means a later SAVE writes the expanded
                            // playlist rather than the source.
                            currentPlaylist = result;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(expanded);
                        }
                        // The save runs after the broadcast, so the status then moves on to SAVING
                        // and SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        // A null build result is reported with the source id so receivers know
                        // which playlist failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so neither a filename
                    // nor a playlist id goes out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded even when savePlaylist then rejects its input and switches to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; when it is null the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect while the worker is
        // still inside a load or expand instead of waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
