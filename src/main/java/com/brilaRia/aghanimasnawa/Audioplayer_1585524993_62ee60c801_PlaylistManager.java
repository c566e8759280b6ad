/*
 * Runs playlist loading, expanding and saving as queued intents on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in the status field and in shared preferences, so the static isLoading, isExpanding and isSaving
 * checks can read it from any context. A load stores its result in the static loadedPlaylist, and
 * expand and save then work on that playlist, so a successful load has to come before either.
 * Cancellation arrives through onStartCommand on the main thread, which sets flags that the worker
 * checks after loading or expanding.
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

public class Audioplayer_1585524993_62ee60c801_PlaylistManager extends IntentService {
   /**
    * Actions and broadcasts are built from PREFIX, but the extra keys use their own fixed strings,
    * so receivers must use these constants rather than rebuild the names.
    */
   private static final String PREFIX = "com.example.aghanimasnawa.Audioplayer_1585524993_62ee60c801.PlaylistManager.";

   public static final String ACTION_LOAD = PREFIX + "action.LOAD";
   /**
    * Maximum playlist age in milliseconds. createLoadIntent sends 0, which accepts any age, and a
    * load intent without this extra defaults to one day.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.aghanimasnawa.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
   public static final String ACTION_SAVE = PREFIX + "action.SAVE";
   public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

   public static final String EXTRA_FILENAME = "com.example.aghanimasnawa.PlaylistManager.extra.FILENAME";
   /**
    * Read only when the expand intent's filename is not an empty string. A true value saves the
    * expanded playlist under that filename.
    */
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.aghanimasnawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_STATUS = "com.example.aghanimasnawa.PlaylistManager.extra.STATUS";
   public static final String EXTRA_PLAYLIST_ID = "com.example.aghanimasnawa.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_FILES_RES_ID = "com.example.aghanimasnawa.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.example.aghanimasnawa.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.aghanimasnawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.aghanimasnawa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

   /**
    * Name of the shared preferences file that holds the last status under PREF_STATUS, so the
    * value outlives the service instance.
    */
   public static final String PREF_FILENAME = "com.example.aghanimasnawa.Audioplayer_1585524993_62ee60c801.PlaylistManager";
   private static final String PREF_STATUS = "STATUS";



   /**
    * Static, so the playlist stays available across service instances and through
    * getLoadedPlaylist. Each successful load or expand replaces it.
    */
   private static Playlist loadedPlaylist = null;
   /**
    * These volatile fields are written on the worker thread and read or changed from
    * onStartCommand and onDestroy on the main thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile boolean cancelled;


   /**
    * Mirror of the persisted status. broadcastError and the not-loaded broadcast send its name, so
    * setStatus must run before them.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcastManager;



   public Audioplayer_1585524993_62ee60c801_PlaylistManager() {
      super("Audioplayer_1585524993_62ee60c801_PlaylistManager");
   }

   /**
    * Builds a load request with a maximum age of 0, so the stored playlist is accepted however old
    * it is.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585524993_62ee60c801_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns the read playlist, or null when it was stale, missing, unreadable or failed (each
    * recorded through setStatus) or when the loader was cancelled.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist playlist = null;

      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            long start = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
               // A maximum age of zero or less accepts a playlist of any age
               long age = start - loader.timestamp;
               // Example: with maxAge 86,400,000 ms, a file stamped 172,800,000 ms before start is
               // STALE. A timestamp after start gives a negative age, which is also STALE unless
               // maxAge is 0 or less.
               if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                  playlist = loader.read(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told before onHandleIntent checks for cancellation, so it can
                  // receive a playlist whose load later ends as CANCELLED_LOADING.
                  AudioService.onPlaylistLoaded(playlist);
               } else {
                  setStatus(PlaylistStatus.STALE);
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
    * With no stored value this returns UNKNOWN. valueOf throws IllegalArgumentException if the
    * stored string is not a PlaylistStatus name.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences sp = context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
      if (sp != null && sp.contains(PREF_STATUS)) {
         playlistStatus = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return playlistStatus;
   }

   public static String getPrefix() {
      return PREFIX;
   }

   /**
    * Replaces the shared playlist that later expand and save intents act on.
    */
   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty filename, skips saving and falls through to ERROR_SAVING
    * with an error broadcast. A successful save returns early, so only failures reach the end.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null) {
            return;
         }
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * commit writes synchronously, so a static status check made right after this call sees the new
    * value.
    */
   private void setStatus(PlaylistStatus playlistStatus) {
      status = playlistStatus;
      saveStatus(PREF_STATUS, status);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      // broadcastManager is assigned in onCreate, which runs before any intent is handled.
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   private void saveStatus(String key, PlaylistStatus playlistStatus) {
      SharedPreferences sp = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
      if (sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null) {
            editor.putString(key, playlistStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * The broadcast carries the current status, so callers set the failure status first. Filename
    * and playlist id are added only when they are non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading here and as saving in isSaving, so both checks are true
    * throughout an expand.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Local broadcasts reach only receivers registered in this app's process.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // An ongoing save is left running; other loader work is cancelled
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      // The expander is cancelled whether or not a save is in progress.
      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   /**
    * Intents run one at a time on the worker thread in arrival order. A load queued before an
    * expand or save therefore finishes before they read loadedPlaylist.
    */
   @Override
   protected void onHandleIntent(
      Intent aIntent) 
   {
      Playlist playlist;
      String filename;
      long maxAgeMillisecs;
      if (aIntent != null) {
         String action = aIntent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = aIntent.getStringExtra(EXTRA_FILENAME);
            // A load intent without a maximum age defaults to one day, which is 86,400,000 ms.
            maxAgeMillisecs = aIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            playlist = loadPlaylist(filename, maxAgeMillisecs);
            // A cancel request, a cancelled loader, or a cancelled expander all end the load as
            // CANCELLED_LOADING, even if a playlist was read.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            } else if (playlist != null) {
               if (playlist != null) {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The playlist becomes the shared one only on this success path, after the
                  // cancel check has passed.
                  loadedPlaylist = playlist;
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
                  return;
               }
               return;
            } else {
               // Reached for stale, missing, unreadable or failed files. Receivers tell these
               // cases apart by the EXTRA_STATUS name.
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra(EXTRA_STATUS, status.name());
               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(broadcastIntent);
               return;
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Uses the playlist from an earlier load. Without one, the expand fails at once with
            // ERROR_EXPANDING and no ids.
            Playlist currentPlaylist = loadedPlaylist;
            if (currentPlaylist != null) {
               String playlistId = currentPlaylist.id;
               int fileListResId = aIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titleListResId = aIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descListResId = aIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypeListResId = aIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               filename = aIntent.getStringExtra(EXTRA_FILENAME);
               boolean saveAfterExpanding = false;
               if (!"".equals(filename)) {
                  saveAfterExpanding = aIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               }
               // Only a cancel that arrived before this point stops the expand here. A later one
               // is checked through expander.isCancelled after building.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentPlaylist.id);
                  playlist = null;
                  return;
               } else if (currentPlaylist != null) {
                  Resources resources = getResources();
                  if (resources == null) {
                     playlist = null;
                  } else {
                     expander = new Playlist.PlaylistExpander(
                        currentPlaylist.id,
                        currentPlaylist.title);
                     if (expander == null) {
                        playlist = null;
                     } else {
                        // Each array is read from a resource id in the intent, and all four are
                        // passed together to addTracks.
                        String files[] = resources.getStringArray(fileListResId);
                        String titles[] = resources.getStringArray(titleListResId);
                        String descriptions[] = resources.getStringArray(descListResId);
                        String trackTypes[] = resources.getStringArray(trackTypeListResId);
                        // The expanded playlist keeps the current playlist's id, title, url,
                        // description, author and extras, and adds the new tracks.
                        expander.url = currentPlaylist.url;
                        expander.description = currentPlaylist.description;
                        expander.author = currentPlaylist.author;
                        expander.extras = currentPlaylist.extras;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               } else {
                  playlist = null;
               }
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
               } else if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told about the expanded playlist, which then replaces
                  // loadedPlaylist.
                  AudioService.onPlaylistExpanded(playlist);
                  if (playlist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     loadedPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
                  // Saving runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
                  // before PLAYLIST_SAVED or an error.
                  if (saveAfterExpanding) {
                     savePlaylist(playlist, filename);
                      return;
                  }
                  return;
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
         } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is currently shared. If there is none, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, aIntent.getStringExtra(EXTRA_FILENAME));
            return;
         } else {
            if (ACTION_CANCEL.equals(action)) {
               // Cancelling is handled in onStartCommand
            }
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // To stop the service, an intent must be sent with action ACTION_CANCEL

      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            // cancelled is never reset, so any further load or expand this instance handles ends
            // as cancelled.
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            // stopSelf without an id stops the service even when other intents are still queued.
            stopSelf();
         }
      }
      // The cancel intent is still passed on and queued, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
}
