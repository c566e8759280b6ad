/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with ACTION_PREFIX. Each
 * step records its progress with setStatus, which keeps the volatile status field and a
 * SharedPreferences entry in step, so the static helpers can report progress to code that holds no
 * reference to the service. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which the expand and save actions then read. A cancel intent is caught in onStartCommand on the
 * main thread, which flags the running loader and expander so that onHandleIntent reports a
 * cancelled result.
 */
package com.brilaRia.aghanimasnawa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585524993_24cac7d147_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file holding the last status; saveStatus and the static
	 * getters must use the same name or they will not see each other's value.
	 */
	private static final String PREF_NAME = "com.sampleapps.aghanimasnawa.Audioplayer_1585524993_24cac7d147.PlaylistManager";

	// Keys for SharedPreferences
	private static final String PREF_KEY_STATUS = "STATUS";

	private static final String ACTION_PREFIX = "com.sampleapps.aghanimasnawa.Audioplayer_1585524993_24cac7d147.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from the actions, so receivers must read extras with these
	 * exact constants.
	 */
	private static final String EXTRA_PREFIX = "com.sampleapps.aghanimasnawa.PlaylistManager.";

	// Intent action IDs
	private static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_PLAYLIST_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Intent extra parameter IDs
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Broadcast result IDs
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Set in onCreate, which runs before any intent is handled; broadcasts sent through it stay
	 * inside this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by every load and every save, and read from the main thread by onStartCommand and
	 * onDestroy while the worker thread uses it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the value last stored in preferences; broadcastError puts it in its status extra and
	 * onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Static, so it outlives this service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by a cancel intent and read by the worker thread between steps.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1585524993_24cac7d147_PlaylistManager() {
		super("Audioplayer_1585524993_24cac7d147_PlaylistManager");
	}

	/**
	 * Builds an explicit intent that targets this service. The max age is 1000 × 60 × 60 × 24 × 0
	 * = 0 ms, and loadPlaylist checks age only when it is above zero, so a load started this way
	 * is never reported STALE.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context,
				Audioplayer_1585524993_24cac7d147_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L * 0L);
		return intent;
	}

	/**
	 * Reads preferences instead of the field, so callers without the service instance see the last
	 * value written by setStatus; when there is no entry it returns UNKNOWN. saveStatus stores the
	 * enum name, which valueOf turns back into the constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

		PlaylistStatus status = null;
		if ((sharedPrefs != null) && sharedPrefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus
					.valueOf(sharedPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		if (status == null) {
			status = defaultStatus;
		}
		return status;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Intents reach onHandleIntent one at a time on the worker thread, so a queued cancel would
	 * only arrive after the work it should stop; catching it here, on the main thread, lets it
	 * reach the running loader and expander at once.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if ((intent != null) && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		// The cancel intent still goes to super, which queues it, and onHandleIntent then returns
		// without doing anything.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default, 86,400,000 ms, applies only when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						1000L * 60L * 60L * 24L * 1L);

				// Ensure that we have an actual filename specified
				if ((filename == null) || "".equals(filename)) {
					// Set status and send broadcast message
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}
				// loadPlaylist sets the status itself and returns null for a stale, missing,
				// failed or cancelled load, so a cancel is checked after it returns.
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

				// Ensure that we didn't get a "cancel" signal while loading
				if (cancelled || ((loader != null) && loader.isCancelled())
						|| ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
					// Set status to "cancelled" and send a broadcast message
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// If successfully loaded the playlist data structure, then store it in memory and
					// broadcast a message that the playlist has successfully loaded
					if (newPlaylist != null) {
						if (newPlaylist != null) {
							final Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver that calls
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = newPlaylist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					}
					// If failed to load the playlist, then broadcast an error message
					else {
						final Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
			} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					// Nothing to expand: set status and send broadcast message
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Get the playlist ID to expand
				final String playlistId = playlistToExpand.id;
				// Get the arrays for the items to add to expand
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Check whether the user wants us to save the playlist
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; with the flag set, savePlaylist then rejects
				// it with ERROR_SAVING and an error broadcast.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Expand the playlist
				Playlist expandedPlaylist = null;
				// Ensure that we didn't get a "cancel" signal before we could expand the playlist
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Send a broadcast "error" message that the expansion was cancelled
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					final Resources res = getResources();
					if (res != null) {
						// The expanded playlist keeps the source playlist's id and title, and the
						// lines below copy its creator, info, annotation and image.
						playlistBuilder = new Playlist.PlaylistExpander(playlistToExpand.id,
								playlistToExpand.title);
						if (playlistBuilder != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypeResId);

							playlistBuilder.creator = playlistToExpand.creator;
							playlistBuilder.info = playlistToExpand.info;
							playlistBuilder.annotation = playlistToExpand.annotation;
							playlistBuilder.image = playlistToExpand.image;

							expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// Checked before the result, so a cancel during the build reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
					// Set status and send broadcast message
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// Set current status
					setStatus(PlaylistStatus.EXPANDED);
					// Notify the audio service
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// If successfully expanded the playlist, then store it in memory and broadcast a message
					// that the playlist has successfully expanded
					if (expandedPlaylist != null) {

						final Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// From here on, save and expand requests act on the expanded playlist.
						currentPlaylist = expandedPlaylist;
						newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(newIntent);
					}
					// If requested, save the expanded playlist
					if (saveAfterExpanding) {
						// savePlaylist sets SAVING again, replacing EXPANDED, and sends its own
						// saved or error broadcast after the expanded one.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Set status and broadcast error message with playlist ID
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			// Save the current playlist to a file
			else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Get the filename to save
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; with no playlist loaded this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// The "cancel" command is handled in onStartCommand
				return;
			}
		}
	}

	/**
	 * Updates the field before preferences, so a broadcast sent after this call carries the new
	 * status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_KEY_STATUS, newStatus);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences sharedPrefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the value is stored before any broadcast that
				// follows and a receiver calling getStatus sees it.
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null; the status extra always holds the
	 * current field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);

		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			newIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(newIntent);
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * within the age limit. For every other outcome it returns null, and the status tells which
	 * one it was.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			// Use the loader to read the playlist file
			try {
				// Taken before loading, so time spent reading the file does not count toward its
				// age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);

				// A loader cancelled without failing sets no status here, leaving LOADING until
				// onHandleIntent sees the cancel.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = currentTime - loader.timestamp;
					
					// With a one-day limit of 86,400,000 ms, a file stamped two days earlier has
					// an age of 172,800,000 ms and is STALE; a timestamp later than now gives a
					// negative age and is STALE too. A limit of 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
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
	 * Rejects a null playlist and a null or empty filename before touching the loader.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Ensure that we have a valid playlist to save
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			// Set status and send broadcast message
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the load-time loader; onDestroy leaves the loader alone while the status is
		// SAVING, so this write is not cancelled.
		loader = new Playlist.PlaylistLoader(playlist);

		// Use the loader to write the playlist to a file
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when save threw IOException, since success returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);

		newIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(newIntent);
	}

	/**
	 * Stops unfinished work when the service goes away: a pending or running expander is
	 * cancelled, and the loader is marked cancelled unless a save is in progress.
	 */
	@Override
	public void onDestroy() {
		// Cancel the playlist expander if it is still working
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		// Cancel the playlist loader unless it is saving
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		super.onDestroy();
	}
}
