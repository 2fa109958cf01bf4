/*
 * Drives AudioCacheService end to end under Robolectric against a local HTTP server. Each test
 * starts with a fresh service created and started with the START action, and a recorder of the
 * service's local broadcasts made before the service exists. ServiceRunner plays Android's part:
 * it runs the loader, saver and downloader services that the code starts and delivers broadcasts
 * on the main looper. The tests cover the notification channel and binding, loading and saving
 * cache files, downloads and their failures, the case without network, deleting, merging an old
 * cache file, and the item setters.
 */
package com.dalvofen.melody200.bestsongs;

import static com.dalvofen.melody200.bestsongs.ServiceRunner.idleUntil;
import static com.dalvofen.melody200.bestsongs.ServiceRunner.nextStartedService;
import static com.dalvofen.melody200.bestsongs.ServiceRunner.runStartedServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefixes of the service's actions, broadcasts and extras; each test appends the bare
     * name, such as "SAVE_CACHE" or "FILENAME".
     */
    private static final String ACTION = "com.dalvofen.melody200.bestsongs.AudioCache.action.";
    private static final String BROADCAST = "com.dalvofen.melody200.bestsongs.AudioCache.broadcast.";
    private static final String EXTRA = "com.dalvofen.melody200.bestsongs.extra.";
    /**
     * Every request gets this same body, so a download is checked only by comparing the stored
     * bytes with it.
     */
    private static final byte[] SONG = "not really an mp3, but bytes all the same".getBytes();

    private final Application application = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads the chosen port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths starting with /missing answer 404, and paths starting with /page are served as
            // HTML; every other path answers 200 as audio/mpeg.
            int code = path.startsWith("/missing") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(code, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.start();
        // The recorder is registered before the service is built, so it also catches what the
        // service broadcasts while it starts.
        broadcasts = ServiceRunner.record(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "SAVED", BROADCAST + "DELETED", BROADCAST + "CANCELLED",
                BROADCAST + "ERROR", BROADCAST + "LOADED");
        // Built and started through Robolectric with the START action and start id 1, so the
        // service's creation work runs before each test.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: the service must unregister its receivers.
        controller.destroy();
        // Stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The actions recorded since the last call, without their prefix. */
    private List<String> actions() {
        // Clearing the list makes each call return only the broadcasts since the previous call;
        // tests call actions() and drop the result to discard older broadcasts.
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        broadcasts.clear();
        return actions;
    }

    /**
     * Writes a map with one entry into the application's private files, in the form the service's
     * loader reads.
     */
    private void writeCache(String filename, String key, CacheItem.Status status) throws IOException {
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.setStatus(key, status);
        try (OutputStream out = application.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    private AudioCacheMap readCache(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(16, null);
        try (InputStream in = application.openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    private void startCommand(String action, String extra, String value) {
        Intent intent = new Intent(ACTION + action);
        intent.putExtra(EXTRA + extra, value);
        // Calls the already created service directly, so the command is handled by the same
        // instance the test inspects rather than by a new one.
        service.onStartCommand(intent, 0, 2);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private boolean noDownloadNotification() {
        // The download notification is looked up by its id; null means none is showing.
        return shadowOf(notificationManager()).getNotification(R.id.audio_download_notification) == null;
    }

    @Test
    public void startCreatesTheChannelAndBindingGivesTheService() {
        // Starting the service is enough to create the "audio_cache" notification channel.
        assertNotNull(notificationManager().getNotificationChannel("audio_cache"));
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent());
        assertSame(service, binder.getService());
    }

    @Test
    public void choosingACacheFileLoadsItAndKeepsEntriesChangedMeanwhile() throws IOException {
        writeCache("choose.cache", "http://a/one.mp3", CacheItem.Status.DOWNLOADED);
        service.setCurrentFile("choose.cache", false);
        // This entry is set after the file is chosen but before the loader runs, so the checks
        // below show the loaded entries are joined with it rather than replacing the map.
        service.setItemStatus("http://a/two.mp3", CacheItem.Status.QUEUED);
        runStartedServices();
        assertTrue(actions().contains("LOADED"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://a/one.mp3").status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://a/two.mp3").status);

        // A cache file that does not exist gives a single ERROR broadcast and nothing else.
        service.setCurrentFile("missing.cache", false);
        runStartedServices();
        assertEquals(List.of("ERROR"), actions());
    }

    @Test
    public void saveCacheWritesTheFileAndALoadAskedMeanwhileWaitsForIt() throws IOException {
        service.setCurrentFile("save.cache", false);
        runStartedServices();
        service.setItemSize("http://a/one.mp3", 42);
        actions();
        // The save is asked first, so the saver is the only service started; the load asked right
        // after starts nothing until the saver has run.
        startCommand("SAVE_CACHE", "FILENAME", "");
        startCommand("LOAD_CACHE", "FILENAME", "save.cache");
        Intent saver = nextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(nextStartedService());
        ServiceRunner.run(saver);
        // Only once the saver has run is the loader started, and by then the file holds the size
        // 42 set before the save.
        assertEquals(AudioCacheLoader.class.getName(), nextStartedService().getComponent().getClassName());
        assertEquals(42, readCache("save.cache").getItem("http://a/one.mp3").size);
        assertTrue(actions().contains("SAVED"));

        // After a save, with no change since, a save asked only if something changed starts no
        // saver.
        Intent onlyIfChanged = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, 3);
        assertNull(nextStartedService());
    }

    @Test
    public void downloadStoresTheFileAndOnlyOnce() throws Exception {
        service.setCurrentFile("download.cache", false);
        runStartedServices();
        actions();
        // Registered after the service's receiver, so it sees what the service made of PROGRESS.
        final List<Boolean> notified = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.dalvofen.melody200.bestsongs.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notified.add(! noDownloadNotification());
            }
        }, progress);
        // A broadcast PendingIntent with a test action; the checks below expect it to be sent when
        // the download ends.
        PendingIntent autoPlay = PendingIntent.getBroadcast(application, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        String uri = url("/song.mp3");

        // The downloader runs only in runStartedServices, after which the file holds the served
        // bytes, the item is stored and DOWNLOADED, and its path is that file.
        assertTrue(service.download(uri, false, true, autoPlay));
        runStartedServices();
        List<String> actions = actions();
        assertTrue(actions.indexOf("DOWNLOADING") < actions.indexOf("DOWNLOADED"));
        String path = service.getItemFile(uri);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isStored(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertEquals(path, service.getItemPath(uri));
        assertTrue(notified.contains(true));
        // The service leaves the foreground once the download has ended.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.AUTOPLAY", shadowOf(application).getBroadcastIntents().get(0).getAction());

        // The uri is already stored, so the service started for it is not FileDownloader; the item
        // ends READY with ALREADY_IN_CACHE and no notification left showing.
        assertTrue(service.downloadFile(uri));
        assertNotEquals(FileDownloader.class.getName(), nextStartedService().getComponent().getClassName());
        ServiceRunner.idle();
        assertTrue(actions().contains("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertTrue(noDownloadNotification());

        // With these flags the same uri is downloaded again into a new file, and the checks below
        // expect the earlier file to be kept on disk as well.
        assertTrue(service.download(uri, true, false, null));
        runStartedServices();
        assertNotEquals(path, service.getItemFile(uri));
        assertTrue(new File(path).exists() && new File(service.getItemFile(uri)).exists());
    }

    @Test
    public void refusedDownloadsEndInErrorAndKeepNoFile() {
        service.setCurrentFile("refused.cache", false);
        runStartedServices();
        // One download is refused for its HTML content type and one for its 404; each must end in
        // ERROR with no file left at the item's path.
        for (String uri : new String[] { url("/page.mp3"), url("/missing.mp3") }) {
            actions();
            assertTrue(service.downloadFile(uri));
            runStartedServices();
            assertTrue(actions().contains("ERROR"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getItemFile(uri)).exists());
        }
        assertTrue(noDownloadNotification());
    }

    @Test
    public void withoutNetworkNothingIsStartedOrLeftShowing() {
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, downloadFile returns false, starts no service and leaves neither
        // a notification nor the foreground.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(url("/song.mp3")));
        assertNull(nextStartedService());
        assertTrue(noDownloadNotification());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws IOException {
        service.setCurrentFile("first.cache", false);
        runStartedServices();
        String uri = url("/song.mp3");
        // The download is only queued here; the current file is switched before it runs, so its
        // result must go into first.cache and not into the map now loaded.
        assertTrue(service.downloadFile(uri));
        service.setCurrentFile("second.cache", false);
        actions();
        runStartedServices();
        assertTrue(actions().contains("DOWNLOADED"));
        assertFalse(service.isLoaded(uri));
        AudioCacheMap first = readCache("first.cache");
        assertTrue(first.isStored(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheStoredFile() {
        service.setCurrentFile("delete.cache", false);
        runStartedServices();
        String uri = url("/song.mp3");
        service.downloadFile(uri);
        runStartedServices();
        File file = new File(service.getItemFile(uri));
        actions();
        startCommand("DELETE", "FROM_URI", uri);
        // The delete runs off the main thread, so the test polls until the item is no longer
        // stored.
        idleUntil(() -> ! service.isStored(uri));
        assertTrue(actions().contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isStored(uri));
    }

    @Test
    public void aMergedCacheFileJoinsOnceAndIsDeleted() throws IOException {
        service.setCurrentFile("current.cache", false);
        runStartedServices();
        service.setItemStatus("http://a/kept.mp3", CacheItem.Status.QUEUED);
        writeCache("old.cache", "http://a/old.mp3", CacheItem.Status.DOWNLOADED);
        File file = application.getFileStreamPath("old.cache");
        // A loader intent aimed at old.cache with MERGE_AND_DELETE, run directly rather than
        // through setCurrentFile.
        Intent merge = new Intent(application, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        actions();
        ServiceRunner.run(merge);
        assertTrue(actions().contains("LOADED"));
        // The merge adds old.cache's entry while keeping the entry already in the current map.
        assertTrue(service.isLoaded("http://a/kept.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://a/old.mp3").status);
        // The merged file is deleted asynchronously, so the test waits for it to go.
        idleUntil(() -> ! file.exists());

        // old.cache is written again with an ERROR entry and merged under the same name; nothing
        // is broadcast and the earlier DOWNLOADED entry stays, so a file name is merged only once.
        writeCache("old.cache", "http://a/old.mp3", CacheItem.Status.ERROR);
        ServiceRunner.run(merge);
        assertTrue(actions().isEmpty());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://a/old.mp3").status);
    }

    @Test
    public void itemCallsActOnTheCurrentCacheAndBroadcastEachChange() {
        String key = "http://a/item.mp3";
        service.setItemStatus(key, CacheItem.Status.QUEUED);
        service.setItemSize(key, 7);
        service.setItemSizeAndStatus(key, 9, CacheItem.Status.DOWNLOADING);
        service.setItemPinned(key, true);
        ServiceRunner.idle();
        // Each of the four setters broadcasts its own STATUS_CHANGE.
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "STATUS_CHANGE", "STATUS_CHANGE"), actions());
        CacheItem item = service.getItem(key);
        assertEquals(9, item.size);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        // An entry made by the setters counts as loaded and stored here, and with no file set its
        // path is the key itself.
        assertTrue(service.isLoaded(key) && service.isStored(key));
        assertEquals(key, service.getItemPath(key));
        assertFalse(service.getCacheDirectory().isEmpty());
    }
}
