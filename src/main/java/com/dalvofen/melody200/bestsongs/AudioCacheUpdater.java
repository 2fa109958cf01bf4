/*
 * Acts on one SET_DOWNLOADED request on a worker thread while running in the foreground. The map
 * it changes is the one AudioCacheService holds for the file when there is one, so the live object
 * changes too; otherwise it is read from disk, or it starts empty. The result broadcast carries
 * KEY, plus PATH and the autoplay extras on success.
 */
package com.dalvofen.melody200.bestsongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that finished for a cache file other than the current one: takes that
 * file's map (the registered one, else the one in the file, else a new one), marks KEY stored and
 * DOWNLOADED with file PATH, writes the file, and broadcasts SAVED, ERROR or CANCELLED.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile; it is
     * checked once, before any work starts.
     */
    private volatile boolean cancelled = false;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Id 3 differs from the saver's 2, so the two services' foreground notifications don't
        // replace each other.
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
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
        // A null intent, or any other action, is dropped with no broadcast at all.
        if ((intent == null) || ! "com.dalvofen.melody200.bestsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.KEY");
        String path = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.PATH");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    // A map read here is not registered, and its null event listener means a file
                    // evicted by the puts below is deleted without being reported.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try (InputStream in = openFileInput(filename)) {
                        cache.read(in);
                    } catch (FileNotFoundException e) {
                        // No such cache file yet: it starts with this entry.
                    }
                }
                // The file is set first because setStored and setStatus each notify the status
                // listener, so a listener calling getPath already finds the new file. A key new to
                // a full map evicts the eldest entry and deletes its stored file.
                cache.setFile(key, path);
                cache.setStored(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    cache.write(out);
                }
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.dalvofen.melody200.bestsongs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalvofen.melody200.bestsongs.extra.KEY", key);
        // Only SAVED forwards PATH and the autoplay extras; an ERROR broadcast, for example,
        // carries only KEY.
        if ("SAVED".equals(result)) {
            broadcast.putExtra("com.dalvofen.melody200.bestsongs.extra.PATH", path);
            broadcast.putExtra("com.dalvofen.melody200.bestsongs.extra.AUTOPLAY", intent.getBooleanExtra("com.dalvofen.melody200.bestsongs.extra.AUTOPLAY", false));
            broadcast.putExtra("com.dalvofen.melody200.bestsongs.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.dalvofen.melody200.bestsongs.extra.AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
