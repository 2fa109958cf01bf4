/*
 * Runs the audio cache end to end under Robolectric in one test method. A single local receiver is
 * registered for every sender and result pair, then AudioCacheService is started and bound and
 * given a cache file, an optional download and a playlist load. ServiceRunner.runStartedServices
 * follows each step, and the receiver prints each broadcast as it arrives.
 */
package com.dalvofen.melody200.bestsongs;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start under Robolectric, kept out of the test run (see the README): it does Android's
 * part, starting and binding AudioCacheService, making the cache file -Dcache current, downloading
 * -Durl, loading the playlist -Dplaylist, and running each service these start, and prints every
 * local broadcast the services send.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Stripped from each action in onReceive, so the trailing dot leaves printed lines starting
     * with the sender.
     */
    private static final String PACKAGE = "com.dalvofen.melody200.bestsongs.";

    @Test
    public void start() {
        Application application = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        String[] senders = { "AudioCache", "FileDownloader", "AudioCacheLoader", "AudioCacheSaver", "AudioCacheUpdater",
                "Audioplayer_1593062371_cf158d89a3.PlaylistManager" };
        String[] results = { "STATUS_CHANGE", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE", "SAVED", "DELETED",
                "CANCELLED", "ERROR", "LOADED", "FILE_NOT_FOUND", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED" };
        // 6 senders times 15 results gives 90 actions, for example PACKAGE +
        // "AudioCache.broadcast.PROGRESS".
        for (String sender : senders) {
            for (String result : results) {
                filter.addAction(PACKAGE + sender + ".broadcast." + result);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any service starts, so no early broadcast is missed.
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder line = new StringBuilder(intent.getAction().substring(PACKAGE.length()));
                if (intent.getExtras() != null) {
                    for (String key : intent.getExtras().keySet()) {
                        // Only the text after a key's last dot is printed; a key without a dot
                        // gives lastIndexOf -1 and is printed whole.
                        line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
                    }
                }
                System.out.println(line);
            }
        }, filter);

        Intent start = new Intent(PACKAGE + "AudioCache.action.START");
        // startCommand passes flags 0 and start id 1.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        @SuppressWarnings("unchecked")
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(start)).getService();

        // Falls back to "audio.cache" when -Dcache is not set.
        service.setCurrentFile(System.getProperty("cache", "audio.cache"), false);
        ServiceRunner.runStartedServices();
        String url = System.getProperty("url");
        // Without -Durl the download step and its extra run are skipped.
        if (url != null) {
            System.out.println("download " + url + ": " + service.downloadFile(url));
            ServiceRunner.runStartedServices();
        }
        // Falls back to "playlist.json" when -Dplaylist is not set.
        application.startService(PlaylistManager.buildLoadIntent(application, System.getProperty("playlist", "playlist.json")));
        ServiceRunner.runStartedServices();
        controller.destroy();
        // As after every other step, started services are run once more after destroy.
        ServiceRunner.runStartedServices();
    }
}
