/*
 * Runs each playlist manager service through load, expand, save and cancel requests and checks the
 * broadcasts it sends, the status it stores and the playlist it holds. Each service is started
 * through ServiceRunner, and a local receiver records every broadcast. expectBroadcasts then
 * checks the recorded actions in order and clears them. The current playlist and the status are
 * read and set through static methods found by reflection, so the same tests work across managers
 * whose method names differ.
 */
package com.brilaRia.aghanimasnawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loading, expanding, saving and cancelling a playlist, run against each of the six playlist
 * managers with its own action and extra strings and its own names for the current playlist's
 * setter and getter and the stored status. Parameters are strings only, as the runner builds
 * them outside Robolectric's sandbox.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each row holds the manager's simple class name, its action prefix, its extra prefix, and the
     * names of its current-playlist setter, getter and status reader; {0} labels each run with the
     * class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"AudioplayerPlaylistManager",
                "com.brilaRia.aghanimasnawa.Audioplayer_1585524993_bae6fb4aec.PlaylistManager.",
                "com.brilaRia.aghanimasnawa.PlaylistManager.extra.",
                "setCurrentPlaylist", "getCurrentPlaylist", "readStatus"},
            {"Audioplayer_1585524992_45bc7d2bc1_PlaylistManager",
                "com.examplestudio.aghanimasnawa.Audioplayer_1585524992_45bc7d2bc1.PlaylistManager.",
                "com.examplestudio.aghanimasnawa.PlaylistManager.extra.",
                "setCurrentPlaylist", "getCurrentPlaylist", "getStatus"},
            {"Audioplayer_1585524992_67ecfd964a_PlaylistManager",
                "com.brilaRia.aghanimasnawa.Audioplayer_1585524992_67ecfd964a.PlaylistManager.",
                "com.brilaRia.aghanimasnawa.PlaylistManager.extra.",
                "setPlaylist", "getPlaylist", "getStatus"},
            {"Audioplayer_1585524993_24cac7d147_PlaylistManager",
                "com.sampleapps.aghanimasnawa.Audioplayer_1585524993_24cac7d147.PlaylistManager.",
                "com.sampleapps.aghanimasnawa.PlaylistManager.extra.",
                "setCurrentPlaylist", "getCurrentPlaylist", "getStatus"},
            {"Audioplayer_1585524993_62ee60c801_PlaylistManager",
                "com.example.aghanimasnawa.Audioplayer_1585524993_62ee60c801.PlaylistManager.",
                "com.example.aghanimasnawa.PlaylistManager.extra.",
                "setLoadedPlaylist", "getLoadedPlaylist", "getStatus"},
            {"Audioplayer_1602890936_68f5d0555b_PlaylistManager",
                "com.brilaRia.aghanimasnawa.Audioplayer_1602890936_68f5d0555b.PlaylistManager.",
                "com.brilaRia.aghanimasnawa.PlaylistManager.extra.",
                "setCurrentPlaylist", "getCurrentPlaylist", "readStatus"},
        });
    }

    /**
     * The manager class, loaded by name in the constructor.
     */
    private final Class<? extends IntentService> service;
    private final String actionPrefix;
    private final String extraPrefix;
    private final Method setter;
    private final Method getter;
    /**
     * A status reader that takes a ContextWrapper; status() passes the Application, which is one.
     */
    private final Method status;
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order they arrived; expectBroadcasts empties it after each check.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public PlaylistManagerTest(String name, String actionPrefix, String extraPrefix,
            String setter, String getter, String status) throws Exception {
        // asSubclass throws ClassCastException if the named class is not an IntentService, so a
        // wrong row fails here.
        service = Class.forName("com.brilaRia.aghanimasnawa." + name).asSubclass(IntentService.class);
        this.actionPrefix = actionPrefix;
        this.extraPrefix = extraPrefix;
        // getDeclaredMethod finds only methods declared on the manager class itself, not inherited
        // ones, so each named method must be declared there.
        this.setter = service.getDeclaredMethod(setter, Playlist.class);
        this.getter = service.getDeclaredMethod(getter);
        this.status = service.getDeclaredMethod(status, ContextWrapper.class);
    }

    @Before
    public void listen() throws Exception {
        // The setter is static, so a playlist set in one test could still be there in the next;
        // each test starts with none.
        setPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded, so expectBroadcasts compares against these alone.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(actionPrefix + "broadcast." + name);
        }
        // An intent matches a filter only if the filter has every category the intent carries, so
        // broadcasts that carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        // LocalBroadcastManager holds the receiver until it is removed, so it is unregistered
        // after each test.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void savedPlaylistLoadsWithItsIdAndTracks() throws Exception {
        Playlist saved = save("p1", "saved.json");

        // Exactly one PLAYLIST_LOADED broadcast is expected, and it carries the saved id.
        deliver(request("LOAD", "saved.json"));
        Intent loaded = expectBroadcasts("PLAYLIST_LOADED").get(0);
        assertEquals("p1", loaded.getStringExtra(extraPrefix + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        // Tracks are compared as joined field strings, so the check does not depend on how
        // AudioItem defines equals.
        assertEquals(describe(saved.tracks), describe(currentPlaylist().tracks));
    }

    @Test
    public void missingFileIsNotFoundAndEmptyFilenameAnError() throws Exception {
        // A file that was never saved gives PLAYLIST_NOT_LOADED with NOT_FOUND, not an ERROR.
        deliver(request("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", statusExtra(expectBroadcasts("PLAYLIST_NOT_LOADED").get(0)));

        // An empty filename gives ERROR with ERROR_LOADING, and that status is also stored.
        deliver(request("LOAD", ""));
        assertEquals("ERROR_LOADING", statusExtra(expectBroadcasts("ERROR").get(0)));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void playlistOlderThanMaxAgeIsStaleAndNotLoaded() throws Exception {
        save("p1", "old.json");
        // The managers and the loader read the real clock, which Robolectric does not stand in for.
        Thread.sleep(20);

        // With a 10 ms limit and at least 20 ms slept since saving, the file's age exceeds the
        // limit, for example 20 > 10, so the load must report STALE.
        deliver(request("LOAD", "old.json").putExtra(extraPrefix + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", statusExtra(expectBroadcasts("PLAYLIST_NOT_LOADED").get(0)));
        assertEquals(PlaylistStatus.STALE, status());
        assertNull(currentPlaylist());
    }

    @Test
    public void expandAddsTheResourceTracksAndSavesThem() throws Exception {
        setPlaylist(new Playlist("p2", "Sample"));

        // SAVE_AFTER_EXPANDING makes the manager save as well, so PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED are expected in that order.
        deliver(expand(R.array.audioplayer_titles).putExtra(extraPrefix + "FILENAME", "expanded.json")
                .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true));
        Intent expanded = expectBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED").get(0);
        assertEquals("p2", expanded.getStringExtra(extraPrefix + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, status());
        // The audio service plays the expanded playlist
        Field played = AudioService.class.getDeclaredField("playlist");
        played.setAccessible(true);
        assertSame(currentPlaylist(), played.get(null));

        // Clearing and reloading checks what was written to the file, not the playlist still in
        // memory.
        setPlaylist(null);
        deliver(request("LOAD", "expanded.json"));
        expectBroadcasts("PLAYLIST_LOADED");
        Resources resources = context.getResources();
        String[] files = resources.getStringArray(R.array.audioplayer_files);
        String[] titles = resources.getStringArray(R.array.audioplayer_titles);
        String[] descriptions = resources.getStringArray(R.array.audioplayer_descriptions);
        String[] types = resources.getStringArray(R.array.audioplayer_track_types);
        List<AudioItem> tracks = new ArrayList<>();
        // The expected tracks are built by index from the four arrays, using the files array's
        // length.
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(titles[i], descriptions[i], files[i], types[i]));
        }
        assertEquals(describe(tracks), describe(currentPlaylist().tracks));
    }

    @Test
    public void arraysOfDifferentLengthsFailTheExpand() throws Exception {
        setPlaylist(new Playlist("p2", "Sample"));

        // Only the titles array differs from the one used in the successful expand, so the
        // ERROR_EXPANDING result comes from that array.
        deliver(expand(R.array.sample_titles_short));
        assertEquals("ERROR_EXPANDING", statusExtra(expectBroadcasts("ERROR").get(0)));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void savingWithoutAPlaylistFails() throws Exception {
        // listen() cleared the current playlist, so SAVE has nothing to write.
        deliver(request("SAVE", "nothing.json"));
        assertEquals("ERROR_SAVING", statusExtra(expectBroadcasts("ERROR").get(0)));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelArrivingDuringALoadEndsItCancelled() throws Exception {
        save("p1", "saved.json");

        // The load must end with a single ERROR broadcast carrying CANCELLED_LOADING, and no
        // playlist may be set.
        deliverThenCancel(request("LOAD", "saved.json"));
        assertEquals("CANCELLED_LOADING", statusExtra(expectBroadcasts("ERROR").get(0)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(currentPlaylist());
    }

    @Test
    public void cancelArrivingBeforeAnExpandEndsItCancelledOnce() throws Exception {
        setPlaylist(new Playlist("p2", "Sample"));

        // Exactly one ERROR broadcast is expected, so a cancelled expand must report once and send
        // no PLAYLIST_EXPANDED.
        deliverThenCancel(expand(R.array.audioplayer_titles));
        assertEquals("CANCELLED_EXPANDING", statusExtra(expectBroadcasts("ERROR").get(0)));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    /** Holds the worker, as if busy, while request and then CANCEL reach onStartCommand. */
    private void deliverThenCancel(Intent request) throws Exception {
        // This instance is attached so ServiceRunner delivers both intents to it rather than
        // building another whose worker would not be paused.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(service).create();
        ServiceRunner.attach(controller);
        // IntentService keeps its worker looper in a private field, read here by reflection.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        Looper worker = (Looper) looper.get(controller.get());
        // While the worker is paused, onHandleIntent cannot run, so both intents reach
        // onStartCommand before the worker handles either.
        shadowOf(worker).pause();
        context.startService(request);
        context.startService(new Intent(actionPrefix + "action.CANCEL").setClass(context, service));
        // Both starts are delivered on the main thread with the worker still paused; runAll then
        // lets the worker run and the broadcasts arrive.
        ServiceRunner.deliverStarted();
        shadowOf(worker).unPause();
        ServiceRunner.runAll();
    }

    /** Starts the service with these intents; ServiceRunner plays Android's part. */
    private void deliver(Intent... intents) {
        // startService only records each intent; runAll delivers them and waits until nothing is
        // left to run.
        for (Intent intent : intents) {
            context.startService(intent);
        }
        ServiceRunner.runAll();
    }

    /** Saves a two-track playlist through the manager's SAVE, then clears the current playlist. */
    private Playlist save(String id, String filename) throws Exception {
        Playlist playlist = new Playlist(id, "Saved");
        playlist.tracks.add(new AudioItem("One", "First", "http://localhost:8000/one.mp3", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Two", "Second", "http://localhost:8000/two.ogg", "audio/ogg"));
        // SAVE writes the current playlist, so it is set first and cleared after, leaving the test
        // to set its own.
        setPlaylist(playlist);
        deliver(request("SAVE", filename));
        // The PLAYLIST_SAVED broadcast must name the file it was asked to write.
        assertEquals(filename, expectBroadcasts("PLAYLIST_SAVED").get(0).getStringExtra(extraPrefix + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        setPlaylist(null);
        return playlist;
    }

    private Intent request(String action, String filename) {
        // setClass makes the intent explicit, so ServiceRunner finds the manager by its class
        // name.
        return new Intent(actionPrefix + "action." + action).setClass(context, service)
                .putExtra(extraPrefix + "FILENAME", filename);
    }

    private Intent expand(int titlesResId) {
        // The files, descriptions and types arrays are fixed; only the titles array changes, so
        // one mismatched array can be tested alone.
        return new Intent(actionPrefix + "action.EXPAND").setClass(context, service)
                .putExtra(extraPrefix + "FILES_RES_ID", R.array.audioplayer_files)
                .putExtra(extraPrefix + "TITLES_RES_ID", titlesResId)
                .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions)
                .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", R.array.audioplayer_track_types);
    }

    /** Checks that exactly these broadcasts arrived, in this order, and hands them over. */
    private List<Intent> expectBroadcasts(String... names) {
        List<String> actions = new ArrayList<>();
        for (String name : names) {
            actions.add(actionPrefix + "broadcast." + name);
        }
        List<String> received = new ArrayList<>();
        for (Intent intent : broadcasts) {
            received.add(intent.getAction());
        }
        // The whole list is compared, so a missing, extra or out-of-order broadcast fails the
        // test.
        assertEquals(actions, received);
        List<Intent> result = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return result;
    }

    private String statusExtra(Intent intent) {
        return intent.getStringExtra(extraPrefix + "STATUS");
    }

    private static List<String> describe(List<AudioItem> tracks) {
        List<String> described = new ArrayList<>();
        for (AudioItem track : tracks) {
            // Joining with "|" turns each track into one string, so a list mismatch shows every
            // field that differs.
            described.add(track.title + "|" + track.description + "|" + track.location + "|" + track.type);
        }
        return described;
    }

    private void setPlaylist(Playlist playlist) throws Exception {
        // Invoking with a null receiver works only for a static method; an instance method would
        // throw NullPointerException.
        setter.invoke(null, playlist);
    }

    private Playlist currentPlaylist() throws Exception {
        return (Playlist) getter.invoke(null);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) status.invoke(null, context);
    }
}
