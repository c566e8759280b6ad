/*
 * Drives the audio cache service on Robolectric through its start intents and direct calls, then
 * checks the outcome in three places: the local broadcasts gathered in received, the files on
 * disk, and the service's own queries. ServiceRunner runs the work each call starts, so most steps
 * call a run method before asserting. A local HttpServer on a free port answers every path with
 * the TRACK bytes; .html paths are sent as HTML, and /slow paths stop halfway until the test
 * releases them. setUp and tearDown create and remove the server, receiver and service for each
 * test, and tests that reuse a cache file name clear its static map with putCache(name, null).
 */
package com.brilaRia.aghanimasnawa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache's work, through AudioCacheService as the app joins it: its start intents and its
 * AudioCacheManager methods, with the services it starts run by ServiceRunner and downloads
 * served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every broadcast action the receiver listens for; setUp, last and statuses append
     * the action names to it.
     */
    private static final String BROADCAST = "com.brilaRia.aghanimasnawa.AudioCache.broadcast.";
    /**
     * Prefix of every extra key, both those put into start intents and those read back from
     * broadcasts.
     */
    private static final String EXTRA = "com.brilaRia.aghanimasnawa.extra.";
    /**
     * The body served for every request, 20000 bytes, so a downloaded file can be compared byte
     * for byte with it.
     */
    private static final byte[] TRACK = new byte[20000];

    /**
     * Every broadcast received, in arrival order; clearing it lets later assertions see only newer
     * broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * The server counts this down once the first half of a /slow response is flushed, so the test
     * cancels only after the download is under way.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Released by the test, or by tearDown, to let a /slow response send its second half.
     */
    private final CountDownLatch slowReleased = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(TRACK, (byte)7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a /slow handler blocked on slowReleased does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The content type is the only thing that differs between paths;
            // refusesHtmlAndNeedsNetwork expects it in the error broadcast.
            exchange.getResponseHeaders().set("Content-Type",
                                              path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is TRACK.length on every path, including .html and /slow.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    // Half the track, then the rest once the test lets it go.
                    out.write(TRACK, 0, TRACK.length / 2);
                    out.flush();
                    slowRequested.countDown();
                    // The result of the wait is ignored: after 10 seconds the rest of the track is
                    // written anyway.
                    slowReleased.await(10, TimeUnit.SECONDS);
                    out.write(TRACK, TRACK.length / 2, TRACK.length - TRACK.length / 2);
                } else {
                    out.write(TRACK);
                }
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so the interrupt is wrapped in an
                // unchecked exception.
                throw new RuntimeException(e);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                                           "DELETED", "SAVED", "LOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(BROADCAST + action);
        }
        // A filter without this category would not match intents that carry CATEGORY_DEFAULT;
        // intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only onCreate has run here; each test starts the work through intents or the service's
        // methods.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // The tests then run the started work through ServiceRunner's runAll, deliverStarted and
        // idle.
        ServiceRunner.attach(controller);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so nothing of this one may stay registered.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Unblocks a /slow handler that is still waiting, so server.stop does not leave it parked
        // for up to 10 seconds.
        slowReleased.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts AudioCacheService with an AudioCache action, as the screens do, and runs it all. */
    private void start(String action, String extra, String value) {
        // Each call carries exactly one string extra, named by extra under the EXTRA prefix.
        app.startService(new Intent(app, AudioCacheService.class).
                             setAction("com.brilaRia.aghanimasnawa.AudioCache.action." + action).
                             putExtra(EXTRA + extra, value));
        ServiceRunner.runAll();
    }

    private void switchTo(String filename) {
        // runAll afterwards lets whatever the switch starts, such as loading the file and its
        // LOADED broadcast, finish before the test asserts.
        service.setCurrentFile(filename);
        ServiceRunner.runAll();
    }

    private String downloaded(String uri) {
        // The download must be accepted and must end in the cache; the return value is the path of
        // the cached file.
        assertTrue(service.downloadFile(uri));
        ServiceRunner.runAll();
        assertTrue(service.isCached(uri));
        return service.getFilePath(uri);
    }

    /** The last AudioCache broadcast of action, or null. */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                // Later matches overwrite earlier ones, so the newest broadcast wins.
                found = intent;
            }
        }
        return found;
    }

    private List<String> statuses(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            // Status changes of other files are skipped, so the list is the history of one uri in
            // order.
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction()) &&
                uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                states.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return states;
    }

    @Test
    public void downloadsTrackIntoCacheFolderAndAutoplays() throws Exception {
        String uri = url("/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                                                            PendingIntent.FLAG_IMMUTABLE);
        // A call that starts no download must not keep the notification up after the next one.
        assertFalse(service.downloadFile(""));
        // The PendingIntent's broadcast, sent on download when AUTOPLAY is set, is what the test
        // later finds as the application's first broadcast.
        app.startService(new Intent(app, AudioCacheService.class).
                             setAction("com.brilaRia.aghanimasnawa.AudioCache.action.DOWNLOAD").
                             putExtra(EXTRA + "FROM_URI", uri).
                             putExtra(EXTRA + "AUTOPLAY", true).
                             putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        ServiceRunner.runAll();

        // Exactly three states in this order, with none repeated.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // The file lands directly in the cache directory and holds the served bytes.
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached uri is still accepted, but only answers with
        // ALREADY_IN_CACHE and the same path.
        assertTrue(service.downloadFile(uri));
        ServiceRunner.runAll();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void refusesHtmlAndNeedsNetwork() {
        String uri = url("/login.html");
        // The request is accepted; the refusal comes later, once the response's HTML content type
        // is seen.
        assertTrue(service.downloadFile(uri));
        ServiceRunner.runAll();
        assertEquals(CacheItem.CacheItemState.ERROR, service.getCacheItem(uri).state);
        assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertFalse(service.isCached(uri));

        // With no active network, downloadFile refuses straight away and returns false.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).
            setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(url("/song.mp3")));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        assertTrue(service.downloadFile(uri));
        // Delivers only the start, so the download begins and blocks at the server's halfway
        // point.
        ServiceRunner.deliverStarted();
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        service.cancelDownload(uri);
        // Delivers the cancel while the transfer is still blocked; releasing the server afterwards
        // lets the transfer end.
        ServiceRunner.deliverStarted();
        slowReleased.countDown();
        ServiceRunner.runAll();

        assertEquals(CacheItem.CacheItemState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(service.isCached(uri));
        // The partly written file must be gone, not merely left out of the map.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() {
        String uri = url("/song.mp3");
        String path = downloaded(uri);
        // DELETE takes the uri, not the path; the DELETED broadcast reports the path it removed.
        start("DELETE", "FROM_URI", uri);

        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void cacheFilesAreSavedSwitchedAndLoaded() {
        String uri = url("/song.mp3");
        // The first file chosen takes over what the unnamed map holds.
        downloaded(uri);
        switchTo("cache-a");
        assertTrue(service.isCached(uri));
        start("SAVE_CACHE", "FILENAME", "cache-a");
        assertEquals("cache-a", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Changed while cache-a, no longer current, is still being saved: cache-b stays unsaved.
        service.setCurrentFile("cache-b");
        // A new item makes cache-b's map differ from its saved file, so the ONLY_IF_CHANGED save
        // below does write it.
        service.setItemState(url("/b.mp3"), CacheItem.CacheItemState.QUEUED);
        ServiceRunner.runAll();
        assertFalse(service.isCached(uri));
        app.startService(new Intent(app, AudioCacheService.class).
                             setAction("com.brilaRia.aghanimasnawa.AudioCache.action.SAVE_CACHE").
                             putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        ServiceRunner.runAll();
        assertEquals("cache-b", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // As after a restart: only the saved file is left of cache-a.
        AudioCacheService.putCache("cache-a", null);
        switchTo("cache-a");
        assertEquals("cache-a", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(uri));

        received.clear();
        // A file that does not exist answers with an ERROR broadcast carrying an empty FILE extra.
        start("LOAD_CACHE", "FILENAME", "cache-missing");
        assertEquals("", last("ERROR").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void mergeAndDeleteFileTakesOverItsItemsOnce() {
        String uri = url("/song.mp3");
        switchTo("merge-old");
        downloaded(uri);
        switchTo("merge-new");
        assertFalse(service.isCached(uri));
        // An item of the current file that must survive the merge next to the items taken over.
        service.setItemSize(url("/new.mp3"), 1);

        service.mergeAndDeleteFile("merge-old");
        ServiceRunner.runAll();
        assertTrue(service.isCached(uri));
        assertTrue(service.hasItem(url("/new.mp3")));
        // The merged file is deleted from the app's files once its items are taken over.
        assertFalse(app.getFileStreamPath("merge-old").exists());

        service.mergeAndDeleteFile("merge-old");
        // A second merge of the deleted file starts no service at all.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadOfAnotherFileIsRecordedByUpdater() {
        String uri = url("/song.mp3");
        switchTo("update-a");
        assertTrue(service.downloadFile(uri));
        // The download still runs when the screen switches to another cache file.
        switchTo("update-b");
        assertFalse(service.isCached(uri));
        assertEquals(service.getCacheDirectory(),
                     new File(last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH")).getParent());

        // Dropping update-a's in-memory map forces the switch below to read it from its file,
        // which must already hold the download.
        AudioCacheService.putCache("update-a", null);
        switchTo("update-a");
        assertTrue(service.isCached(uri));
    }

    @Test
    public void mapPushesOutLeastRecentlyUsedItemAndDeletesItsFile() {
        String uri = url("/song.mp3");
        String path = downloaded(uri);
        // One more item than the kept one would allow: defaultCacheSize items of size 1 push the
        // downloaded uri out as least recently used.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); ++i) {
            service.setItemSize(url("/other" + i + ".mp3"), 1);
        }
        // Lets the eviction's file deletion and DELETED broadcast run before the checks.
        ServiceRunner.idle();

        assertFalse(service.hasItem(uri));
        assertFalse(new File(path).exists());
        assertEquals(uri, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }
}
