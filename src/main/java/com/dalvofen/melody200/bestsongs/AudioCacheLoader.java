package com.dalvofen.melody200.bestsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file (the app's private file named by FILENAME) into an AudioCacheMap on a worker
 * thread, registers it with AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED. A MERGE_AND_DELETE load of a file that AudioCacheService flagged as not found is not
 * read again.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, so it is volatile.
     */
    private volatile boolean cancelled = false;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        boolean merge = intent.getBooleanExtra("com.dalvofen.melody200.bestsongs.extra.MERGE_AND_DELETE", false);
        String result;
        // A merge of a file that AudioCacheService already marked as not found reports
        // FILE_NOT_FOUND without opening the file.
        if (merge && getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + filename, false)) {
            result = "FILE_NOT_FOUND";
        } else {
            try (InputStream in = openFileInput(filename)) {
                // With no listener, entries evicted while reading past the default size have their
                // stored files deleted without any report.
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                cache.read(in);
                // A stop during the read throws the map away instead of registering it.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, cache);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The result is the action's last part, so receivers filter on it. MERGE_AND_DELETE is
        // echoed so they can tell which kind of load finished.
        Intent broadcast = new Intent("com.dalvofen.melody200.bestsongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalvofen.melody200.bestsongs.extra.FILENAME", filename);
        broadcast.putExtra("com.dalvofen.melody200.bestsongs.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
