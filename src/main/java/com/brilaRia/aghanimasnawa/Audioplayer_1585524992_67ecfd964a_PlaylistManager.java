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

/**
 * IntentService handles one intent at a time on a worker thread, so load, expand and save run in
 * arrival order; only CANCEL is acted on at once, in onStartCommand.
 */
public class Audioplayer_1585524992_67ecfd964a_PlaylistManager extends IntentService {

	// Allowed actions
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * All action and broadcast names share getActionPrefix(), so a receiver must match the full
	 * prefixed string.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Shared preferences file holding the last status
	private static final String PREFS_FILE = "com.brilaRia.aghanimasnawa.Audioplayer_1585524992_67ecfd964a.PlaylistManager";

	// EXTRA FIELDS

	// This is used to pass the name of the playlist file
	protected static final String EXTRA_FILENAME = "com.brilaRia.aghanimasnawa.PlaylistManager.extra.FILENAME";

	// This is used to pass the max. cache age of the playlist; values of zero or less are ignored
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brilaRia.aghanimasnawa.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// This is used to pass the resource ID of arrays
	private static final String EXTRA_FILES_RES_ID = "com.brilaRia.aghanimasnawa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brilaRia.aghanimasnawa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brilaRia.aghanimasnawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brilaRia.aghanimasnawa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// This is used to pass the save flag
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brilaRia.aghanimasnawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Carries PlaylistStatus.name(), which a receiver can turn back with valueOf.
	 */
	private static final String EXTRA_STATUS = "com.brilaRia.aghanimasnawa.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.brilaRia.aghanimasnawa.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";

	//For when an error has occurred
	protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Latest playlist loaded or expanded
	private static Playlist currentPlaylist = null;
	
	// This is updated to indicate the current state of the PM
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Local broadcaster
	private LocalBroadcastManager localBroadcastManager;

    // Instance of our loader class
    private volatile Playlist.PlaylistLoader loader;

    // Instance of our expander class
    private volatile Playlist.PlaylistExpander expander;

    // Whether or not operation was cancelled
    private volatile boolean cancelled;

	public Audioplayer_1585524992_67ecfd964a_PlaylistManager() {
		super("Audioplayer_1585524992_67ecfd964a_PlaylistManager");

	}
	
	// ------------------- LOCAL CONVENIENCE METHODS THAT ALLOW OUTSIDE INVOCATION --------------------

	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585524992_67ecfd964a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
        // Explicit 0 disables the age check, unlike the one-day default used when this extra is
        // absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.brilaRia.aghanimasnawa.Audioplayer_1585524992_67ecfd964a.PlaylistManager.";
	}
	
	// ------------------------------ PRIVATE METHODS --------------------------- //
	
	// Loads a playlist on background thread (must register to LocalBroadcastManager for results)
	private Playlist loadPlaylist(String playlistFile, long ms) {
		
		Playlist playlist = null;

        // Stored in the field, not a local, so onStartCommand and onDestroy can cancel a load that
        // is in progress.
        loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long currTime = System.currentTimeMillis();
				loader.load(this, playlistFile);

                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {

                        // Keep the newly loaded playlist only if not older than the given max age in millisecs;
                        // a max age of zero or less is ignored
                        long lastModified = loader.timestamp;

                        // Example: loaded at 10,000, last modified at 4,000 gives age 6,000; with
                        // ms 5,000 the playlist is STALE and null is returned.
                        long age = currTime - lastModified;

                        // We have a timestamp for the playlist (last modified date) so compare it with current date, if it's too old we want to refresh
                        if (ms > 0 && (age < 0 || age > ms)) {
                            // A negative age (modified in the future) also counts as stale, but
                            // only when ms is above zero.
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.read(this);
                            setStatus(PlaylistStatus.FRESH);

                            // Hand the loaded playlist to the audio service
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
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
	 * Every status change is also written to shared preferences, so the static getters can read it
	 * from other components without a service instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	// Persist the status in the shared preferences
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the worker thread blocks until the status is
				// on disk before the next step.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {

		// Serialize the object to disk; if filename is null or empty then report an error
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel from onStartCommand targets this save
			// instead of the earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// An error occurred if we reach here
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Reached for a null playlist, a null or empty filename, or an IOException during save.
		broadcastError(filename, null);
	}
	
	// --------------------------------- BROADCAST ------------------------------- //
	
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		localBroadcastManager.sendBroadcast(intent);
	}

	// -------------------------------- STATIC GETTERS --------------------------------- //
	
	// Get the latest playlist loaded, if any
	static Playlist getPlaylist() {
		// Static, so it outlives the service instance and is shared with any caller in the
		// process.
		return currentPlaylist;
	}
	
	// For manually replacing the current playlist
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Get status using context wrapper
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// Throws IllegalArgumentException if the stored text is not a PlaylistStatus constant
			// name.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} 
		return status;
	}
	
	// Check if status is expanding or not
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	// Check is data is loading or not
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading as well as saving, because an expand may end with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	// Check is data is saving or not
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// ------------------------------ OVERRIDES --------------------------------- //

	@Override
	public void onCreate() {
		super.onCreate();

		// Get global instance of broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone so the file is not cut short when the service stops.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
		    expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null)
		{
			final String action = intent.getAction();
	
			// If action is to load, then do some broadcast magic...
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);

				// The max. time allowed since the playlist was last modified (one day by default)
				final long ms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                try {
                    // A null or empty filename is reported as ERROR_LOADING before any file
                    // access.
                    if (playlistFile == null || "".equals(playlistFile))
                        throw new Exception();
                } catch (Exception e) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }
				
				Playlist playlist = loadPlaylist(playlistFile, ms);

                // Exit if cancel has been called, or loading playlist/expanding playlist has been cancelled
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }

				// If playlist is invalid then no need to proceed any further
				if (playlist == null) {
					// Broadcast a not loaded event to LocalBroadcastManager
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFile);
					localBroadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
				
				// Keep the loaded playlist and broadcast its ID
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting so a receiver calling getPlaylist() sees the new
					// playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, playlistFile);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(loadedIntent);
				}
			}
	
			// If action is to expand tracks, then do some broadcast magic...
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistID = playlist.id;
				final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
				Playlist expandedPlaylist = null;

				// Report a cancel if it has been called
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
					// Expand tracks using arrays stored as resources
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							// Each array comes from the intent extras; a missing extra leaves ID
							// 0, which getStringArray cannot resolve and will throw
							// Resources.NotFoundException.
							String[] file = resources.getStringArray(filesID);
							String[] title = resources.getStringArray(titlesID);
							String[] description = resources.getStringArray(descriptionsID);
							String[] trackType = resources.getStringArray(trackTypesID);
							// expander.addTracks(...) returns the expander itself, so call build() here to get the playlist
							expander.basePath = playlist.basePath;
							expander.artist = playlist.artist;
							expander.album = playlist.album;
							expander.artworkUrl = playlist.artworkUrl;
							expandedPlaylist = expander.addTracks(file, title, description, trackType).build();
						}
					}
				}
				
				// If refresh was cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Update the static property to hold up-to-date copy of playlist
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers read the expanded playlist via
						// getPlaylist().
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(expandedIntent);
					}
					// Possibly save here too now
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}

			// If action is to save playlist, then do some broadcast magic...
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set here because onHandleIntent is busy on the worker thread and would only see
                // the CANCEL intent after the current job.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stops the service once queued intents finish; onDestroy then cancels any loader
                // or expander still running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
