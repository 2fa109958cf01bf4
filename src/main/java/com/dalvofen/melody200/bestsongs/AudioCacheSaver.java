package com.dalvofen.melody200.bestsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache that AudioCacheService registered under FILENAME to the app's private file of
 * that name on a worker thread, and broadcasts SAVED, ERROR or CANCELLED. It is started as a
 * foreground service, so it goes into the foreground on the "audio_cache" channel.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled = false;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, before the intent is queued. Id 2, with 3 in AudioCacheUpdater,
        // keeps the two services' notifications apart.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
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
        String filename = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.FILENAME");
        // Null when nothing is registered under the name. That gives ERROR, and no file is
        // written.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache != null) {
            // Opening with MODE_PRIVATE empties the file first, so a write that throws leaves it
            // empty or partial.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only FILENAME rides along; the result is the action's last part.
        Intent broadcast = new Intent("com.dalvofen.melody200.bestsongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalvofen.melody200.bestsongs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
