/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each state change goes through setStatus,
 * which keeps the in-memory status and also writes it to private shared preferences, so the static
 * status queries can read it from any component. A loaded or expanded playlist is kept in the
 * static currentPlaylist, and SAVE and EXPAND work on that value, so they depend on an earlier
 * successful LOAD, EXPAND or setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand on
 * the main thread by flagging the loader and expander, and the worker checks those flags after its
 * steps.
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

public class Audioplayer_1585524992_45bc7d2bc1_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of the service and outlives one service run for as
     * long as the process lives; it is replaced only by a successful LOAD, a successful EXPAND or
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * flag them from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and not cleared anywhere here, so each later request handled by
     * this instance sees it as true.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written to shared preferences; volatile so onDestroy and
     * broadcastError read the worker thread's latest value.
     */
    private volatile PlaylistStatus status;

    public Audioplayer_1585524992_45bc7d2bc1_PlaylistManager() {
        super("Audioplayer_1585524992_45bc7d2bc1_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file from this intent
     * loads whatever its timestamp; the one-day default in onHandleIntent applies only when the
     * extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1585524992_45bc7d2bc1_PlaylistManager.class);
        intent.putExtra("com.examplestudio.aghanimasnawa.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.examplestudio.aghanimasnawa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only on the FRESH path; a stale, missing, failed or cancelled load
     * returns null, with the status set to say which (a cancelled one leaves the status at
     * LOADING). The loader is kept in a field so a CANCEL arriving meanwhile can flag it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the load starts, so the age compares the file's timestamp with the
                // start of the request.
                long currentTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled open leaves the playlist null without setting a status, so the
                // caller's cancel check decides what listeners see; a failed one is ERROR_LOADING.
                if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                    long age = currentTime - this.loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000
                    // ms old, age exceeds the limit, so the status is STALE and null is returned;
                    // a timestamp in the future gives a negative age and is also stale, while
                    // maxAgeMillis of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent stores
                        // it and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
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
     * Reads the persisted status, so callers can ask without a reference to the service; a missing
     * STATUS key gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.examplestudio.aghanimasnawa.Audioplayer_1585524992_45bc7d2bc1.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast string is this prefix plus a suffix such as "action.LOAD", so
     * senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "com.examplestudio.aghanimasnawa.Audioplayer_1585524992_45bc7d2bc1" + ".PlaylistManager" + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist (no LOAD or EXPAND has succeeded yet) or a null or empty filename ends at
     * ERROR_SAVING with an error broadcast carrying no playlist id; success ends at SAVED with a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Setting SAVING here also covers the expand-then-save path, and it makes onDestroy leave
        // this loader alone while the save runs.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader, so a CANCEL during the save flags this saving loader.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change is written through to shared preferences, so the static queries see it
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.examplestudio.aghanimasnawa.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String tag, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.examplestudio.aghanimasnawa.Audioplayer_1585524992_45bc7d2bc1.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // already updated before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra tells receivers which failure happened; load and save errors pass the
     * filename, expand errors pass the playlist id.
     */
    private void broadcastError(String fileName, String uuid) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Reads the field, so callers must call setStatus before this method.
        intent.putExtra("com.examplestudio.aghanimasnawa.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.examplestudio.aghanimasnawa.PlaylistManager.extra.FILENAME", fileName);
        }
        if (uuid != null) {
            intent.putExtra("com.examplestudio.aghanimasnawa.PlaylistManager.extra.PLAYLIST_ID", uuid);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the persisted status, so they reflect the last request even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so they rely on onCreate having run first.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is left alone so a save in progress is not marked cancelled;
        // otherwise a running or pending loader is flagged CANCELLED.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
            if (this.loader.isRunning() || this.loader.isPending()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, so nothing is loaded, saved or broadcast for it.
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is
                // true from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.examplestudio.aghanimasnawa.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.examplestudio.aghanimasnawa.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over any result: even a loaded playlist is then reported as
                // CANCELLED_LOADING and not stored in currentPlaylist. An expander left from an
                // earlier EXPAND in this instance also counts.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.examplestudio.aghanimasnawa.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.examplestudio.aghanimasnawa.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Only a successful load replaces currentPlaylist; any failed load keeps the
                    // previous one.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.examplestudio.aghanimasnawa.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.examplestudio.aghanimasnawa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever currentPlaylist holds now, using the filename from the intent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.examplestudio.aghanimasnawa.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String uuid = null;
                boolean saveAfterExpanding = false;
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    uuid = originalPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Each extra names a string-array resource; the four arrays are handed to
                    // addTracks together.
                    int filesResId = intent.getIntExtra("com.examplestudio.aghanimasnawa.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.examplestudio.aghanimasnawa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.examplestudio.aghanimasnawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.examplestudio.aghanimasnawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.examplestudio.aghanimasnawa.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test, since "".equals(null) is false, so
                    // with the flag set the later save gets null and ends at ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.examplestudio.aghanimasnawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    // A cancel that arrived before this point stops the request before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the original's id and title, and the remaining
                            // metadata is copied from the original before the tracks are added.
                            this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (this.expander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] tracktypes = resources.getStringArray(typesResId);
                                this.expander.description = originalPlaylist.description;
                                this.expander.genre = originalPlaylist.genre;
                                this.expander.author = originalPlaylist.author;
                                this.expander.coverImage = originalPlaylist.coverImage;
                                expandedPlaylist = this.expander.addTracks(fileNames, titles, descriptions, tracktypes).build();
                            }
                        }
                    }
                    // A null expander (no resources) counts as not cancelled and, with no expanded
                    // playlist, ends at ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first, then currentPlaylist is replaced and
                            // PLAYLIST_EXPANDED is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra("com.examplestudio.aghanimasnawa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // The save runs in the same request, so the status moves from EXPANDED
                            // to SAVING to SAVED or ERROR_SAVING, and listeners get
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylist.id);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while a request
        // may still be running on the worker, so the flags set here reach that request. super
        // still queues the CANCEL intent, and onHandleIntent does nothing for it.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
