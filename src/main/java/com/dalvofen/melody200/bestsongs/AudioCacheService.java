/*
 * Keeps an in-memory AudioCacheMap of audio items for the current cache file and drives the
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services, reacting to
 * their local broadcasts through four inner receivers that onCreate registers and onDestroy
 * unregisters. A request to download marks the item QUEUED, raises a foreground notification and a
 * counter, and records the URI as pending. The receivers lower the counter when a pending download
 * ends, and the last one to end saves unsaved changes and leaves the foreground. Loads and saves
 * are kept in order through savingFilename, loadingFilename and queuedFilename. The static
 * audioCaches map lets maps be registered and looked up by filename through registerCache and
 * getCache, and every status change is turned into a local STATUS_CHANGE broadcast.
 */
package com.dalvofen.melody200.bestsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener   {
    /**
     * Passed as the first constructor argument to each AudioCacheMap this service creates, and
     * exposed through getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Stays empty until setCurrentFile runs. The downloader receiver compares it with the
     * AUDIO_CACHE_FILENAME extra to decide whether an event belongs to currentCache, and the
     * loader receiver applies a plain LOADED only when the names match.
     */
    String currentFilename = ""; // Filename of the cache in use.
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts startForegroundNotification calls not yet matched by finishActiveDownload. When it
     * falls to zero, the service saves if needed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Stamped by itemListener on every status change and after each applied load or merge.
     * isChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for savingFilename. For example, a change at time 1000
     * after a save at 900 makes isChanged true, and a save at 1100 makes it false again.
     */
    private long lastSaveTime;
    /**
     * Name of the save in flight, or "" when none. startSaver drops a second request for the same
     * name, and loadFile queues a load of that name instead of starting it.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or "" when none. loadFile will not start a second load for it.
     */
    private String loadingFilename;
    /**
     * A load requested while the same file was being saved. The saver receiver starts it once the
     * save ends, whatever the outcome.
     */
    private String queuedFilename = "";
    /**
     * Attached to every map this service makes current. It turns the map's per-file delete results
     * into a DELETED broadcast on success or an ERROR broadcast carrying the localized message on
     * failure.
     */
    private AudioCacheMap.CacheEventListener cacheEventListener = new AudioCacheMap.CacheEventListener() {
        @Override
        public void onFileDeleted(String fromFilename, String pathName, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fromFilename, pathName);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromFilename, AudioCacheService.this.getString(R.string.unable_to_delete_file, pathName));
            }
        }
    };
    /**
     * This initial map is kept by onCreate unless it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheEventListener);
    /**
     * Optional extra observer, called after the STATUS_CHANGE broadcast when it is non-null.
     */
    private CacheListener.StatusListener statusListener;
    /**
     * Installed on every map made current. It stamps lastChangeTime so the next saveIfChanged
     * writes the file, then broadcasts the change, then forwards it to statusListener.
     */
    private CacheListener.StatusListener itemListener = new CacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(filename, status);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(filename, status);
            }
        }
    };
    /**
     * URIs whose downloads this service started or saw start. It is kept null rather than empty,
     * so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Set in onCreate before any receiver is registered. Every broadcast helper uses it, so they
     * must not run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null while unregistered, which onCreate and onDestroy rely on to
     * register and unregister exactly once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so it outlives service instances and is shared by everything in the process. It is
     * created lazily by registerCache, and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each call must be balanced by one finishActiveDownload. The same notification id is reused,
     * so repeated calls replace one notification rather than adding more.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Passes a finished download for a cache file that is not current to AudioCacheUpdater, which
     * records it in that file. Nothing starts unless all three strings are non-empty.
     */
    private void startUpdater(String filename, String fromUri, String path, Intent extrasIntent) {
        if ((filename != null) && ! filename.isEmpty() && (fromUri != null) && ! fromUri.isEmpty() && (path != null) && ! path.isEmpty()) {
            Intent intent = new Intent("com.dalvofen.melody200.bestsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (extrasIntent != null) {
                // The downloader's extras are copied first, so the three keyed extras written
                // below override any copied values with the same keys.
                intent.putExtras(extrasIntent.getExtras());
            }
            intent.putExtra("com.dalvofen.melody200.bestsongs.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.dalvofen.melody200.bestsongs.extra.KEY", fromUri);
            intent.putExtra("com.dalvofen.melody200.bestsongs.extra.PATH", path);
            // ContextCompat uses startForegroundService on Android O and later and plain
            // startService before that.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A null cacheMap removes the entry instead of storing it, because ConcurrentHashMap rejects
     * null values. A null or empty filename is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCaches != null) {
                if (cacheMap != null) {
                    audioCaches.put(filename, cacheMap);
                } else {
                    audioCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Persists a true flag under the key "notfound_" plus the filename in the private
     * "AudioCacheService" preferences. For example, "merge.dat" becomes "notfound_merge.dat".
     * apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the filename first, so it can be found by getCache, then records
     * savingFilename and starts AudioCacheSaver with only the filename. A repeat request for the
     * save already in flight is dropped, and lastSaveTime changes only when SAVED arrives.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cache != null) {
                if (! filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(filename, cache);
                    intent.putExtra("com.dalvofen.melody200.bestsongs.extra.FILENAME", filename);
                    savingFilename = filename;
                    android.support.v4.content.ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any cache is registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if ((filename != null) && (filename.length() > 0)) {
            if (audioCaches != null) {
                cache = audioCaches.get(filename);
            }
        }
        return cache;
    }

    //
    // Takes a loaded AudioCacheMap of merge data, merges the current cache into it, makes it
    // the current cache, and deletes its file.
    //
    private boolean mergeCache(String filename) {
        // Returns false, changing nothing, when the name is empty, names the current file, or has
        // no registered map.
        boolean success = false;
        if ((filename != null) && (filename.length() > 0) && ! filename.equals(currentFilename)) {
            AudioCacheMap cache = getCache(filename);
            if (cache != null) {
                if (cache != null) {
                    // Adopting this service's listeners means later changes to the merged map
                    // stamp lastChangeTime and broadcast like any current cache.
                    cache.cacheEventListener = cacheEventListener;
                    cache.itemListener = this.itemListener;
                    if ((cache != currentCache) && (currentCache != null)) {
                        // Entries from the current map are merged into the loaded one. The merge
                        // is skipped when both are the same object.
                        cache.merge(currentCache);
                    }
                    currentCache = cache;
                    // The merged map is registered under currentFilename, so the current file's
                    // entry points at the new object. The entry for filename is dropped below.
                    registerCache(currentFilename, currentCache);
                }
                File file = getFileStreamPath(filename);
                String pathName = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete result is ignored. The source file is removed in the background
                    // once its data has been merged.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onFileDeleted(boolean success) {
                        }
                    });
                    task.execute(new String[] { pathName });
                }
                // Recorded even when the file did not exist, so the flag is set whenever a merge
                // succeeds.
                AudioCacheService.markNotFound(this, filename);

                if ((filename != null) && (filename.length() > 0) && (audioCaches != null)) {
                    // Repeats the name check before removing, because audioCaches may still be
                    // null here.
                    audioCaches.remove(filename);
                }
                success = true;
            }
        }
        return success;
    }


    /**
     * Saves the current file only when a change came after the last successful save. The saver
     * records its own filename, so a save already in flight is not repeated.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFilename, currentCache);
        }
    }

    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. Each caller sets the content text before build: download resets it to
     * "", and PROGRESS sets the file name and the bar. The "audio_cache" channel id matches the
     * channel created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves currentCache, even when filename names another file, because startSaver
     * registers that map under the given name.
     */
    final void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * The set is replaced by null once it is empty, keeping the null-means-none rule that
     * isPending and trackDownload share.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * With nothing registered, a fresh empty map becomes current and registered at once, and a
     * load starts. The LOADED broadcast for this name later calls back here with copytoLast true.
     * With a registered map, that map is adopted, and when copytoLast is set and it differs from
     * the map in use, the entries of the map in use are merged into it first.
     */
    final void setCurrentFile(String filename, boolean copytoLast) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheEventListener);
            currentCache.itemListener = this.itemListener;
            registerCache(filename, currentCache);
            loadFile(filename);
        } else {
            cache.cacheEventListener = cacheEventListener;
            cache.itemListener = this.itemListener;
            if ((copytoLast && (currentCache != null)) && (cache != currentCache)) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set last and in both branches, so the loader receiver's currentFilename check accepts
        // the LOADED broadcast for this name.
        currentFilename = filename;
    }

    /**
     * The counter is clamped at zero, so unmatched calls cannot drive it negative. When the last
     * download ends, unsaved changes are saved before stopForeground(true) removes the
     * notification.
     */
    private void finishActiveDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private static String getFileName(String fromUri) {
        String filename = "";
        if (fromUri != null) {
            int index = fromUri.lastIndexOf('/');
            if (index < 0) {
                index = fromUri.lastIndexOf('\\');
            }
            if (index >= 0) {
                filename = fromUri.substring(index+1);
            } else {
                filename = fromUri;
            }
        }
        return filename;
    }

    /**
     * The set is created lazily, and adding a URI that is already there has no effect.
     */
    private void trackDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Each of these item setters is ignored when there is no current cache.
     */
    public final void setItemSize(String filename, int size) {
        if (currentCache != null) {
            currentCache.setSize(filename, size);
        }
    }

    public final void setItemSizeAndStatus(String filename, int size, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(filename, size, status);
        }
    }

    public final void setItemStatus(String filename, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(filename, status);
        }
    }

    /**
     * Reads status.name(), so a null status throws. Local broadcasts reach only receivers
     * registered in this process.
     */
    private void broadcastStatusChange(String filename, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.dalvofen.melody200.bestsongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.STATUS", status.name());
        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports a started transfer for the current cache.
     */
    private void broadcastDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalvofen.melody200.bestsongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both by the downloader receiver and by the updater receiver after the updater records a
     * download.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalvofen.melody200.bestsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the item is stored and its file is still on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalvofen.melody200.bestsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for a SAVED result whose name matches savingFilename.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalvofen.melody200.bestsongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the item is already pending, is already on disk, or has just been queued.
     * It returns false when there is no current cache, the URI is empty, or the network is
     * unavailable. The foreground notification and the counter are raised before those checks,
     * and released again on every path that starts no download.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean downloading = false;
        // A pending URI returns true at once without touching the counter or the notification, so
        // repeated requests do not stack foreground calls.
        if (isPending(fromUri)) {
            downloading = true;
        } else {
            Notification notification =
                    getNotificationBuilder()
                            .setContentText("")
                            .build();
            // The counter is raised here, before any check. The isPending test at the end lowers
            // it again whenever no download was started.
            startForegroundNotification(notification);
            if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
                // A stored item whose file has vanished from disk falls through to a new download.
                // overwrite true always skips this shortcut.
                if ((! overwrite) && currentCache.isStored(fromUri)) {
                    String pathName = currentCache.getFile(fromUri);
                    File file = new File(pathName);
                    if (file.exists()) {
                        // Here downloading is true but the URI is not pending, so the counter is
                        // released at the end of the method.
                        currentCache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, pathName);
                        downloading = true;
                    }
                }
                if (! downloading) {
                    // With no network, the status is left unchanged and the method returns false.
                    if (NetworkUtil.isAvailable()) {
                        // The target file name is chosen by the map and stored before the intent
                        // is built, so TO_PATH is read back from the item.
                        currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                        File dir = new File(
                                currentCache.getDirectory());
                        dir.mkdirs();
                        String file = currentCache.createFilename(fromUri);
                        currentCache.setFile(fromUri, file);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.FROM_URI", fromUri);
                        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.TO_PATH", currentCache.getFile(fromUri));
                        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.AUTOPLAY", autoPlay);
                        // Tags the download with the cache file in use now. If the current file
                        // changes before it ends, the receiver sends the result to the updater
                        // instead.
                        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoPlayIntent != null) {
                            intent.putExtra("com.dalvofen.melody200.bestsongs.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        }
                        // The downloader is always told not to overwrite. The overwrite parameter
                        // only controls the already-in-cache shortcut above.
                        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.OVERWRITE", false);
                        ArrayList<String> unacceptables = new ArrayList<>();
                        unacceptables.add("text/html");
                        intent.putStringArrayListExtra("com.dalvofen.melody200.bestsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

                        startService(intent);

                        // Tracking the URI after the start keeps the counter raised past the check
                        // below, until the receiver handles DOWNLOADED, CANCELLED or ERROR for it.
                        trackDownload(fromUri);
                        downloading = true;
                    }
                }
            }
            // For example, a stored file found on disk is not pending, so the counter returns to
            // its earlier value. A started download is pending, so the counter stays up.
            if (! isPending(fromUri)) {
                finishActiveDownload();
            }
        }
        return downloading;
    }

    /**
     * Returns "" when there is no current cache.
     */
    public final String getCacheDirectory() {
        String directory = "";
        if (currentCache != null) {
            directory = currentCache.getDirectory();
        }
        return directory;
    }

    /**
     * A load already running for this filename is not started again, and a load of the file being
     * saved waits in queuedFilename until the save ends. Starting the load also clears
     * a matching queuedFilename, so the queue cannot trigger a second load of the same file.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // The saver receiver calls loadFile with queuedFilename after clearing savingFilename,
            // so the queued load then takes the start branch.
            if (filename.equals(savingFilename)) {
                queuedFilename = filename;
            } else if (! filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dalvofen.melody200.bestsongs.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }


    /**
     * Used both by the delete callback in deleteCachedFile and by cacheEventListener.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalvofen.melody200.bestsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Pinning maps directly onto the stored flag of the item.
     */
    public final void setItemPinned(String filename, boolean pinned) {
        if (currentCache != null) {
            currentCache.setStored(filename, pinned);
        }
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalvofen.melody200.bestsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalvofen.melody200.bestsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dalvofen.melody200.bestsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalvofen.melody200.bestsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvofen.melody200.bestsongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Safe to call with a null URI or while the set is null. Both give false.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }


    /**
     * Returns true whenever the item was marked stored, even though the file deletion happens
     * asynchronously. The outcome arrives later as a DELETED or ERROR broadcast, and is applied to
     * the cache that was current when the delete began. A missing file is simply unmarked. Nothing
     * is done when the network is unavailable.
     */
    public final boolean deleteCachedFile(final String filename) {
        boolean deleted = false;
        if ((currentCache != null) && (filename != null) && (filename.length() > 0) && NetworkUtil.isAvailable()) {
            if (currentCache.isStored(filename)) {
                final String pathName = currentCache.getFile(filename);
                // An empty stored path still returns true, but the item is left unchanged.
                if ((pathName != null) && (pathName.length() > 0)) {
                    File file = new File(pathName);
                    if (file.exists()) {
                        // Captured so the callback updates the map that was current when the
                        // delete began.
                        final AudioCacheMap cache = currentCache;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onFileDeleted(boolean success) {
                                if (success) {
                                    cache.setStored(filename, false);
                                    cache.setStatus(filename, CacheItem.Status.READY);
                                    AudioCacheService.this.broadcastDeleted(filename, pathName);
                                } else {
                                    AudioCacheService.this.broadcastErrorMessage(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, pathName));
                                }
                            }
                        });
                        task.execute(new String[]{pathName});
                    } else {
                        // A missing file is unmarked at once with no broadcast, which is why this
                        // branch never reports an outcome.
                        currentCache.setStored(filename, false);
                        currentCache.setStatus(filename, CacheItem.Status.READY);
                    }
                }
                deleted = true;
            }
        }
        return deleted;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current cache.
     */
    public final CacheItem getItem(String filename) {
        CacheItem item;
        if (currentCache != null) {
            item = currentCache.getItem(filename);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * These lookups fall back to false or "" when there is no current cache.
     */
    public final boolean isLoaded(String filename) {
        boolean loaded = false;
        if (currentCache != null) {
            loaded = currentCache.isLoaded(filename);
        }
        return loaded;
    }

    public final boolean isStored(String filename) {
        boolean stored = false;
        if (currentCache != null) {
            stored = currentCache.isStored(filename);
        }
        return stored;
    }

    public final String getItemFile(String filename) {
        String file = "";
        if (currentCache != null) {
            file = currentCache.getFile(filename);
        }
        return file;
    }

    public final String getItemPath(String filename) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getPath(filename);
        }
        return path;
    }


    // ----------------------------- Basic methods start here ---------------------- //

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is created for each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds rather than onBind.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because every receiver registration and broadcast below goes through
        // it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. This one is quiet: low importance,
        // hidden on the lock screen, and no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field-initialised map is kept unless it is null or EMPTY. In both cases itemListener
        // is attached here, because the field initialiser does not set it.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheEventListener);
        }
        currentCache.itemListener = this.itemListener;


        // Each receiver is registered only while its field is null, and onDestroy nulls the
        // fields, so registrations stay matched one to one.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalvofen.melody200.bestsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalvofen.melody200.bestsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalvofen.melody200.bestsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalvofen.melody200.bestsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalvofen.melody200.bestsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter();
            saverFilter.addAction("com.dalvofen.melody200.bestsongs.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dalvofen.melody200.bestsongs.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dalvofen.melody200.bestsongs.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clearing the saving name means no stale save blocks startSaver or makes loadFile
                // queue.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter();
            loaderFilter.addAction("com.dalvofen.melody200.bestsongs.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dalvofen.melody200.bestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dalvofen.melody200.bestsongs.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dalvofen.melody200.bestsongs.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, clearing the loading name means no stale load blocks loadFile.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter();
            updaterFilter.addAction("com.dalvofen.melody200.bestsongs.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dalvofen.melody200.bestsongs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dalvofen.melody200.bestsongs.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so this instance does not see that save's
        // result broadcast.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the receivers are gone but before currentCache is detached, so pending
        // changes are still written.
        saveIfChanged();

        if (currentCache != null) {
            // Detaching the listeners stops a map that is still held in audioCaches from calling
            // into this destroyed service.
            currentCache.itemListener = null;
            currentCache.cacheEventListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Branches for START and SET_ITEM do nothing beyond starting the service. An unknown
        // action is ignored.
        String action = intent.getAction();
        if (action.equals("com.dalvofen.melody200.bestsongs.AudioCache.action.START")) {

        } else if (action.equals("com.dalvofen.melody200.bestsongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // startSaver ignores the request.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0) ) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED absent or false the save is unconditional. With it true, the
            // save runs only when isChanged.
            if (! intent.getBooleanExtra("com.dalvofen.melody200.bestsongs.extra.ONLY_IF_CHANGED", false) || isChanged()) {
                saveCache(filename);
            }

        } else if (action.equals("com.dalvofen.melody200.bestsongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0) ) {
                filename = currentFilename;
            }
            loadFile(filename);

        } else if (action.equals("com.dalvofen.melody200.bestsongs.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.dalvofen.melody200.bestsongs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalvofen.melody200.bestsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalvofen.melody200.bestsongs.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dalvofen.melody200.bestsongs.extra.AUTOPLAY_INTENT");
            // The boolean result is ignored here. Callers learn the outcome through the
            // broadcasts.
            download(fromUri, overwrite, autoplay, autoPlayIntent);

        } else if (action.equals("com.dalvofen.melody200.bestsongs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }


    /**
     * Results for any name other than savingFilename are ignored. All three outcomes free the
     * saving slot and start a load queued by loadFile, but only SAVED updates lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvofen.melody200.bestsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Must be cleared before the queued load below, or loadFile would queue it
                    // again instead of starting it.
                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }

            } else if ("com.dalvofen.melody200.bestsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }

            } else if ("com.dalvofen.melody200.bestsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A merge load goes through mergeCache. A plain load is applied only when it is for the
     * current file, and a plain load for any other name is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvofen.melody200.bestsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean merge = intent.getBooleanExtra("com.dalvofen.melody200.bestsongs.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // copytoLast true merges the entries the interim map collected during the
                        // load into the registered map, when the two differ.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.dalvofen.melody200.bestsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("com.dalvofen.melody200.bestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalvofen.melody200.bestsongs.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is only recorded as not found and no error is
                // broadcast.
                if ((mergeAndDelete)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }

            } else if ("com.dalvofen.melody200.bestsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalvofen.melody200.bestsongs.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently. Others are reported only for the
                // load in flight.
                if (! mergeAndDelete && (filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Downloader events apply only to the current cache file, or to URIs the current cache has
     * loaded. Events for another cache file are not applied to currentCache. A completed download
     * for another cache file is handed to the updater, which writes it into that file. A cancelled
     * or failed download that this service tracked is released whatever the current file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFilename = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.AUDIO_CACHE_FILENAME");
            // A null tag never counts as the current file. Such events still apply when the
            // current map has loaded the URI.
            boolean currentFile = ((intentFilename != null) && intentFilename.equals(currentFilename));
            if ("com.dalvofen.melody200.bestsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentFile || currentCache.isLoaded(fromUri)) {
                        String pathName = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Marks the URI as pending, so that the later DOWNLOADED, CANCELLED or
                        // ERROR for it releases the counter.
                        trackDownload(fromUri);
                        broadcastDownloading(fromUri, pathName);
                    }
                }
            }

            if ("com.dalvofen.melody200.bestsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentFile || currentCache.isLoaded(fromUri)) {
                        String pathName = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.TO_PATH");
                        currentCache.setStored(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dalvofen.melody200.bestsongs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dalvofen.melody200.bestsongs.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // send fails if the PendingIntent was cancelled. The autoplay
                                    // is then skipped and the download still counts as finished.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore if canceled.
                                }
                            }
                        }
                        // Computed before removePendingDownload, because the removal would make
                        // isPending false.
                        boolean finish = currentFile || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, pathName);
                        if (finish) {
                            finishActiveDownload();
                        }
                    }
                    // A completed download for another cache file always goes to the updater, even
                    // when it was also applied to currentCache above.
                    if (! currentFile) {
                        String path = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.TO_PATH");
                        startUpdater(intentFilename, fromUri, path, intent);
                    }
                }

            } else if ("com.dalvofen.melody200.bestsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentFile || currentCache.isLoaded(fromUri)) {
                        long progress = intent.getLongExtra("com.dalvofen.melody200.bestsongs.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dalvofen.melody200.bestsongs.extra.TOTAL_BYTES", 0);
                        String pathName = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.TO_PATH");
                        String fileName = (pathName != null) ? getFileName(pathName) : "";
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(fileName)
                                        .setProgress((int) total, (int) progress, false)
                                        .build();
                        // Uses the foreground notification's id, so the ongoing notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.dalvofen.melody200.bestsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentFile || currentCache.isLoaded(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // Releases the counter for the current file or for any URI tracked as pending,
                    // whatever the event's tag.
                    if (currentFile || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishActiveDownload();
                    }
                }

            } else if ("com.dalvofen.melody200.bestsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentFile || currentCache.isLoaded(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                    if (currentFile || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishActiveDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded into a cache file that is not current.
     * The counter is released only for URIs still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvofen.melody200.bestsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String pathName = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dalvofen.melody200.bestsongs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dalvofen.melody200.bestsongs.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore if canceled.
                            }
                        }
                    }
                    // DOWNLOADED is broadcast on both branches. Only a pending URI also lowers the
                    // counter.
                    boolean finish = isPending(fromUri);
                    if (finish) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, pathName);
                        finishActiveDownload();
                    } else {
                        broadcastDownloaded(fromUri, pathName);
                    }
                }

            } else if ("com.dalvofen.melody200.bestsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.KEY");
                // Cancelled or failed updates release the counter only for URIs still pending.
                // They are otherwise ignored.
                if ((fromUri != null) && (fromUri.length() > 0) && isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    finishActiveDownload();
                }

            } else if ("com.dalvofen.melody200.bestsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvofen.melody200.bestsongs.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0) && isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    finishActiveDownload();
                }
            }
        }
    }
}
