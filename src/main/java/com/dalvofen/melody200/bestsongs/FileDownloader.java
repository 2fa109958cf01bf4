/*
 * Runs one download per request on the IntentService worker thread, streaming the HTTP body
 * straight into the target file. Each step reports through a local broadcast built by broadcast(),
 * so every result echoes the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. onDestroy sets
 * the shared cancelled flag, which the copy loop polls between chunks.
 */
package com.dalvofen.melody200.bestsongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP on a worker thread. It broadcasts DOWNLOADING when it
 * starts, PROGRESS as bytes arrive, then DOWNLOADED, ERROR (nothing kept) or CANCELLED (the partial
 * file removed) when the service is stopped before it finishes.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.dalvofen.melody200.bestsongs.extra.";
    /**
     * PROGRESS broadcasts are spaced at least this far apart, so a fast link doesn't flood
     * receivers.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;
    private volatile boolean cancelled = false;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // DOWNLOADING goes out before any check, so even an existing-file ERROR follows a
        // DOWNLOADING.
        sendResult(intent, "DOWNLOADING");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE, which defaults to false, an existing target is left untouched and
        // reported as an error.
        if (file.exists() && ! intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            sendError(intent, "File exists: " + file.getPath());
            return;
        }
        HttpURLConnection connection = null;
        // Once this is true, any failure deletes the target. With OVERWRITE set, that can be a
        // file that existed before the request.
        boolean writing = false;
        try {
            // A missing or malformed FROM_URI throws MalformedURLException, an IOException, so it
            // ends as ERROR.
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Anything outside 2xx fails, including the -1 returned for an unreadable response. A
            // 404, for example, yields the message "HTTP 404 Not Found".
            if ((code < 200) || (code >= 300)) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptables = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased and without parameters: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg". The listed types match only when given in that
            // form.
            if ((type != null) && (unacceptables != null) && unacceptables.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type: " + type);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged in
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long progress = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS. The last chunk may not
            // send one; DOWNLOADED follows instead.
            long lastProgressTime = 0;
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The flag is polled before each write, so cancelling stops the copy at the next
                // chunk.
                for (int count = in.read(buffer); (count >= 0) && ! cancelled; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent broadcast = broadcast(intent, "PROGRESS");
                        broadcast.putExtra(EXTRA + "PROGRESS_BYTES", progress);
                        broadcast.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                    }
                }
            }
            // Cancellation that arrives after the last chunk still yields CANCELLED and deletes
            // the complete file.
            if (cancelled) {
                file.delete();
                sendResult(intent, "CANCELLED");
            } else {
                Intent broadcast = broadcast(intent, "DOWNLOADED");
                broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            }
        } catch (IOException e) {
            if (writing) {
                file.delete();
            }
            // For example, e.toString() gives "java.io.IOException: HTTP 404 Not Found".
            sendError(intent, e.toString());
        } finally {
            // The connection is released on success, failure and cancellation alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast of the given result carrying the request's FROM_URI, TO_PATH and
     * AUDIO_CACHE_FILENAME.
     */
    private Intent broadcast(Intent request, String result) {
        Intent broadcast = new Intent("com.dalvofen.melody200.bestsongs.FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing these three extras lets a receiver match each result to its request and cache
        // file.
        for (String name : new String[] { "FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME" }) {
            broadcast.putExtra(EXTRA + name, request.getStringExtra(EXTRA + name));
        }
        return broadcast;
    }

    private void sendResult(Intent request, String result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, result));
    }

    private void sendError(Intent request, String message) {
        Intent broadcast = broadcast(request, "ERROR");
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
