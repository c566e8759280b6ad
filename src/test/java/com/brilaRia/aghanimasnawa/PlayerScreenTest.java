/*
 * Runs the same tests once for each player screen in screens(), each paired with the name of the
 * field where that screen keeps its last load error. Each test starts a screen through
 * StartApp.startScreen while a local HttpServer serves a short body and counts requests, so a test
 * can tell a cached play from a second download. ServiceRunner runs the cache service's work and
 * the main looper is idled for the screen's callbacks. The tests cover listing the tracks, playing
 * a track first after its download and then from the cache, and the track-info dialog with its
 * error cases.
 */
package com.brilaRia.aghanimasnawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/**
 * The five player screens, each started as Android starts it, with the audio served from this
 * machine's port 8000, where the sample tracks point.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * The body cannot be decoded as audio; the playing test registers MediaInfo for the cached
     * path so the shadow player can still start it.
     */
    private static final byte[] AUDIO = "not really an mp3".getBytes();

    /**
     * name "{0}" names each run after its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The second column is a field name looked up by reflection, on the screen class or one of
        // its superclasses.
        return Arrays.asList(new Object[][] {
            {AudioplayerActivity.class, "lastErrorMessage"},
            {Audioplayer_1585524992_67ecfd964a.class, "errorMessage"},
            {Audioplayer_1585524993_24cac7d147.class, "lastErrorMessage"},
            {Audioplayer_1585524993_62ee60c801.class, "errorMessage"},
            {Audioplayer_1585524993_bae6fb4aec.class, "loadErrorMessage"}});
    }

    private final Class<? extends AudioplayerActivity> screen;
    private final String errorField;
    private HttpServer server;
    /**
     * Counts every request the server handles; the playing test expects 1 after two plays of the
     * same track.
     */
    private int requests;

    public PlayerScreenTest(Class<? extends AudioplayerActivity> screen, String errorField) {
        this.screen = screen;
        this.errorField = errorField;
    }

    @Before
    public void serveAudio() throws Exception {
        // A fixed port rather than a free one, so creating the server fails if another process
        // holds it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            ++requests;
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServing() {
        // Frees the port for the next parameterised run.
        server.stop(0);
    }

    private ActivityController<? extends AudioplayerActivity> controller;

    private AudioplayerActivity start() {
        controller = StartApp.startScreen(screen);
        AudioplayerActivity activity = controller.get();
        // The map of an earlier test's cache file names files that are gone.
        AudioCacheService.putCache(activity.cacheFilename(), null);
        return activity;
    }

    private static View row(AudioplayerActivity activity, int position) {
        // Only rows that are laid out have a view holder; for any other position this throws.
        RecyclerView list = activity.findViewById(R.id.track_list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void idle() {
        // Cache service work first, then 100 ms of main-looper time, so callbacks posted with a
        // short delay also run.
        ServiceRunner.runAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void listsItsTracksByExpandingThenByLoading() {
        Application application = RuntimeEnvironment.getApplication();
        AudioplayerActivity first = start();
        // The string array at index 1 of trackArrays() holds the titles the list is checked
        // against, both count and first title.
        String[] titles = application.getResources().getStringArray(first.trackArrays()[1]);
        assertEquals(titles.length, first.tracks.size());
        assertEquals(titles[0], ((TextView)row(first, 0).findViewById(R.id.track_title)).getText());
        // Building the list also writes the playlist file.
        assertTrue(application.getFileStreamPath(first.playlistFilename()).exists());

        // A second start of the same screen finds that file, and the same playlist id shows it was
        // read, not rebuilt.
        AudioplayerActivity second = start();
        assertEquals(titles.length, second.tracks.size());
        // A loaded playlist is not built again: no EXPAND was sent to the manager.
        assertEquals(first.getPlaylist().id, second.getPlaylist().id);
    }

    @Test
    public void playsATrackAfterDownloadingItThenFromTheCache() {
        AudioplayerActivity activity = start();
        String uri = activity.tracks.get(0).location;
        row(activity, 0).performClick();
        // Clicking a track that is not cached shows the spinner while its download runs.
        assertEquals(View.VISIBLE, activity.spinner.getVisibility());
        ServiceRunner.runAll();
        String path = activity.cacheService.getFilePath(uri);
        assertTrue(activity.cacheService.isCached(uri));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                                       new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The download's autoplay arrives as an ACTION_PLAY activity start, delivered here to the
        // running screen through newIntent.
        Intent autoplay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AudioplayerActivity.ACTION_PLAY, autoplay.getAction());
        controller.newIntent(autoplay);
        idle();
        assertEquals(View.GONE, activity.spinner.getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED,
                     shadowOf(activity.mediaPlayer).getState());
        // Only the playing row is marked selected.
        assertTrue(row(activity, 0).isSelected());
        assertFalse(row(activity, 1).isSelected());
        assertEquals(1, requests);

        // The second click finds the track cached, so the request count stays at 1.
        row(activity, 0).performClick();
        idle();
        assertEquals(1, requests);
        assertEquals(ShadowMediaPlayer.State.STARTED,
                     shadowOf(activity.mediaPlayer).getState());
    }

    private String showInfo(AudioplayerActivity activity, int position) {
        // A long click asks for the track's info; idling lets TrackLoader answer on the main
        // thread.
        row(activity, position).performLongClick();
        idle();
        Dialog wait = shadowOf(activity).getDialogById(3);
        // Dialog 3 must be dismissed once the answer arrives; the message of dialog 2 is returned
        // if it shows, null otherwise.
        assertFalse("dialog 3 stays up", wait != null && wait.isShowing());
        AlertDialog dialog = (AlertDialog)shadowOf(activity).getDialogById(2);
        return (dialog != null && dialog.isShowing()) ?
            shadowOf(dialog).getMessage().toString() : null;
    }

    @Test
    public void showsATracksInfoOrWhyItCannot() throws Exception {
        AudioplayerActivity activity = start();
        String tagged = activity.tracks.get(0).location;
        // The metadata is keyed by the URL with an empty header map, matching TrackLoader's
        // setDataSource call for sources that contain "://".
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(tagged, new HashMap<String, String>()),
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(tagged, new HashMap<String, String>()),
            MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
        String message = showInfo(activity, 0);
        assertTrue(message, message.contains("Artist: Some Artist"));
        assertTrue(message, message.contains("Album: Some Album"));
        shadowOf(activity).getDialogById(2).dismiss();

        // A source without tags: the dialog with blanks.
        message = showInfo(activity, 1);
        assertTrue(message, message.contains("Artist: \n"));
        shadowOf(activity).getDialogById(2).dismiss();

        // An unreadable source: its message is kept and the item's own fields are shown.
        String unreadable = activity.tracks.get(2).location;
        // The registered exception makes setDataSource throw, so TrackLoader reports
        // ERROR_UNREADABLE with "not audio" as the message.
        ShadowMediaMetadataRetriever.addException(
            DataSource.toDataSource(unreadable, new HashMap<String, String>()),
            new IllegalArgumentException("not audio"));
        message = showInfo(activity, 2);
        assertTrue(message, message.contains("Album: \n"));
        // Walks up the superclasses until one declares errorField, since a screen may inherit the
        // field from AudioplayerActivity.
        Class<?> declaring = screen;
        while (Arrays.stream(declaring.getDeclaredFields()).
                   noneMatch(f -> f.getName().equals(errorField))) {
            declaring = declaring.getSuperclass();
        }
        assertEquals("not audio", declaring.getDeclaredField(errorField).get(activity));
        shadowOf(activity).getDialogById(2).dismiss();

        // No source at all: no dialog, a toast.
        activity.tracks.get(0).location = "";
        assertNull(showInfo(activity, 0));
        assertEquals(activity.getString(R.string.unable_to_get_track_info),
                     ShadowToast.getTextOfLatestToast());
    }
}
