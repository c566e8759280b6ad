package com.brilaRia.aghanimasnawa;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time on a worker thread. It broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT from the start intent. Action CANCEL stops the
 * queued or running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.brilaRia.aghanimasnawa.FileDownloader.action.CANCEL";
    /**
     * At most one PROGRESS broadcast per this many milliseconds, so the notification they update
     * is not flooded.
     */
    private static final long PROGRESS_INTERVAL_MS = 500L;

    /**
     * Uris whose downloads are cancelled. Added on the main thread by onStartCommand and read by
     * the download on the worker thread; the CANCEL intent itself, queued behind every download
     * it is meant to stop, takes the uri out again.
     */
    private final Set<String> cancelledUris =
        Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request is handled here on the main thread because onHandleIntent would queue
        // it behind the download it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.FROM_URI");
            if (uri != null) {
                cancelledUris.add(uri);
            }
        }
        // Cancel intents still go to super. They are queued behind the downloads they stop and
        // clear their uri when they come up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download of this uri queued before the cancel has been stopped by now.
            if (fromUri != null) {
                cancelledUris.remove(fromUri);
            }
            return;
        }
        // A download queued before its cancel is dropped here without opening a connection.
        if (cancelledUris.contains(fromUri)) {
            broadcast("com.brilaRia.aghanimasnawa.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        String toPath = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.TO_PATH");
        broadcast("com.brilaRia.aghanimasnawa.FileDownloader.broadcast.DOWNLOADING", intent);
        // Made before the try so the catch can delete whatever part of the file was written.
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx counts as success. A 404, for example, is reported as "404" followed by the
            // server's reason phrase.
            if (code < 200 || code >= 300) {
                broadcastError(intent, getString(R.string.download_failed,
                                                 code + " " + connection.getResponseMessage()));
                return;
            }
            // "text/html; charset=utf-8" is matched as "text/html".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                "com.brilaRia.aghanimasnawa.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Lowercased with Locale.US so the match does not depend on the device language.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(intent, getString(R.string.unacceptable_content_type, mimeType));
                    return;
                }
            }
            // This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0L;
            // Starting at 0 makes the first chunk always send a PROGRESS, since uptime is far past
            // 500 ms.
            long lastProgressTime = 0L;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // Read returns -1 only at the end of the stream. A 0-byte read just loops again.
                while ((count = in.read(buffer)) >= 0) {
                    // Checked before each write, so after a cancel at most one more chunk is read
                    // and none is written.
                    if (cancelledUris.contains(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = SystemClock.uptimeMillis();
                    // With a chunk every 100 ms, about every fifth chunk sends PROGRESS. The last
                    // bytes may never appear in a PROGRESS broadcast.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        Intent progress = buildBroadcast(
                            "com.brilaRia.aghanimasnawa.FileDownloader.broadcast.PROGRESS", intent);
                        progress.putExtra("com.brilaRia.aghanimasnawa.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.brilaRia.aghanimasnawa.extra.TOTAL_BYTES", totalBytes);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            // Handled after the try-with-resources has closed both streams, so the file is closed
            // before it is deleted.
            if (cancelled) {
                // A partial file is never left at TO_PATH.
                file.delete();
                broadcast("com.brilaRia.aghanimasnawa.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            broadcast("com.brilaRia.aghanimasnawa.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            // A failure may leave a partial file, so it is removed as a cancelled one is.
            file.delete();
            broadcastError(intent, getString(R.string.download_failed, e.toString()));
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad status or content
                // type.
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast of action that carries the start intent's FROM_URI, TO_PATH,
     * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
     */
    private Intent buildBroadcast(String action, Intent intent) {
        Intent outIntent = new Intent();
        outIntent.setAction(action);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.brilaRia.aghanimasnawa.extra.FROM_URI",
                           intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.FROM_URI"));
        outIntent.putExtra("com.brilaRia.aghanimasnawa.extra.TO_PATH",
                           intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.TO_PATH"));
        outIntent.putExtra("com.brilaRia.aghanimasnawa.extra.AUDIO_CACHE_FILENAME",
                           intent.getStringExtra("com.brilaRia.aghanimasnawa.extra.AUDIO_CACHE_FILENAME"));
        // Defaults to false when the start intent had no AUTOPLAY.
        outIntent.putExtra("com.brilaRia.aghanimasnawa.extra.AUTOPLAY",
                           intent.getBooleanExtra("com.brilaRia.aghanimasnawa.extra.AUTOPLAY", false));
        // Copied only when present, so receivers can use hasExtra to tell that it was absent.
        if (intent.hasExtra("com.brilaRia.aghanimasnawa.extra.AUTOPLAY_INTENT")) {
            outIntent.putExtra("com.brilaRia.aghanimasnawa.extra.AUTOPLAY_INTENT",
                               (PendingIntent)intent.getParcelableExtra(
                                   "com.brilaRia.aghanimasnawa.extra.AUTOPLAY_INTENT"));
        }
        return outIntent;
    }

    private void broadcast(String action, Intent intent) {
        broadcastManager.sendBroadcast(buildBroadcast(action, intent));
    }

    private void broadcastError(Intent intent, String message) {
        Intent outIntent = buildBroadcast("com.brilaRia.aghanimasnawa.FileDownloader.broadcast.ERROR", intent);
        outIntent.putExtra("com.brilaRia.aghanimasnawa.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(outIntent);
    }
}
