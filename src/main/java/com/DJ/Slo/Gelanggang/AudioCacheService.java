/*
 * Keeps an in-memory map of audio cache items for one current cache file, saves and loads it
 * through separate saver and loader services, and runs downloads through a downloader service,
 * reporting changes as local broadcasts. Callers use the public methods or start intents to switch
 * files, queue, cancel or delete downloads; the service updates the map and passes work to the
 * helper services by intent. Their results come back as local broadcasts to four inner receivers
 * registered in onCreate. These update the map, the queued-key set and the active-download count,
 * then re-broadcast under this service's own actions. A static registry shares maps by file name,
 * and change and save timestamps decide when a save is needed.
 */
package com.DJ.Slo.Gelanggang;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Service that handles loading, saving and merging of AudioCacheMaps,
 * and which starts an AudioCacheUpdater to add items to the cache if necessary.
 * Also provides a broadcast message to enable acting on changes to the cache.
 */
public class AudioCacheService extends Service implements CacheBinding {
    /**
     * Maps cache file names to maps and is static, so it outlives a service instance and any class
     * can read it through getAudioCacheMap. It stays null until the first registerMap call creates
     * it. ConcurrentHashMap allows reads and writes from other threads.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Name of the file whose map is held in cacheMap. An empty value means no file is chosen yet;
     * in that case setCacheFile merges the current map into the first file's map instead of saving
     * it.
     */
    private String currentFile = "";
    /**
     * Name of the file a saver is running for. startSaver will not start a second save for the
     * same name, and saver broadcasts for any other name are ignored. It is reset to empty when a
     * save ends in any way.
     */
    private String savingFile;
    /**
     * Name of the file a plain loader is running for. startLoader skips a file that is already
     * loading, and loader CANCELLED and ERROR broadcasts for other names are ignored.
     */
    private String loadingFile;
    /**
     * A file whose load waits for the running save to end. The saver receiver starts its loader
     * after SAVED, CANCELLED or ERROR, and startLoader clears it once the load has started.
     */
    private String nextFile = "";
    /**
     * Number of downloads started by download() that have not yet ended. Completion, cancellation
     * or error of a counted key lowers it, and it is clamped at zero. Reaching zero saves the map
     * if it is dirty and takes the service out of the foreground.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Time of the last change covered by a finished save. It is compared with lastChangeTime in
     * isDirty.
     */
    private long lastSaveTime;
    /**
     * Set by statusListener and by finished loads. A value newer than lastSaveTime means the map
     * holds unsaved changes.
     */
    private long lastChangeTime;
    /**
     * Time taken when a saver starts, one millisecond early, and copied to lastSaveTime on SAVED.
     * Example: a save starts at 1000, so this holds 999. A change at 1000 sets lastChangeTime to
     * 1000, which is greater than 999, so the map is still dirty after the save.
     */
    private long saveStartTime;

    private AudioCacheMap.FileDeleteCallback fileDeleteCallback = new AudioCacheMap.FileDeleteCallback() {
        // Given to the maps this service holds, so each deletion a map performs is broadcast as
        // DELETED or as an error message that names the path.
        @Override
        public final void onFileDeleted(final String key, final String toPath, final boolean success) {
            if (success) {
                broadcastDeleted(key, toPath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The current file's map. It is replaced by switchFile and by merge loads, and set to null in
     * onDestroy, which is why the public methods check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(fileDeleteCallback);

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Sends and receives only inside this app's process. It is used for all incoming helper
     * results and all outgoing status broadcasts.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * An optional second receiver of status changes; statusListener calls it after its broadcast
     * when it is set.
     */
    private CacheBinding.Listener listener;
    /**
     * Keys handed to the downloader, or reported as DOWNLOADING, that have not yet ended;
     * download() returns early for these keys. It is created lazily and reset to null whenever it
     * empties, so every reader checks for null.
     */
    private Set<String> queuedUrls;

    /**
     * Adds or replaces the map for a file name, or removes the entry when map is null. A null or
     * empty name is ignored and creates nothing.
     */
    public static void registerMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (audioCacheMaps == null) audioCacheMaps = new ConcurrentHashMap<>();
            if (map == null) audioCacheMaps.remove(file);
            else audioCacheMaps.put(file, map);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getAudioCacheMap(String file) {
        if (file != null && file.length() > 0 && audioCacheMaps != null) {
            return audioCacheMaps.get(file);
        }
        return null;
    }

    /**
     * Starts a save of currentFile only when a change is newer than the last finished save. An
     * empty currentFile is ignored inside startSaver.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Records in the service's private preferences that a file is not to be merged again.
     * loadAndMerge reads the same "notfound_" key and skips such files. apply writes the value
     * asynchronously.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            final SharedPreferences pf = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (pf != null) {
                SharedPreferences.Editor e = pf.edit();
                if (e != null) {
                    e.putBoolean("notfound_" + file, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name before starting the saver, whose intent carries only
     * that name. A save of the same file already running blocks a new one. A save of another file
     * replaces savingFile, so the earlier save's broadcasts are then ignored.
     */
    private void startSaver(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0 && map != null && !file.equals(savingFile)) {
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(file, map);
            saverIntent.putExtra("com.DJ.Slo.Gelanggang.extra.FILENAME", file);
            savingFile = file;
            // A change from this millisecond on may miss the saver's snapshot, so it stays unsaved.
            saveStartTime = System.currentTimeMillis() - 1;
            // ContextCompat calls startForegroundService on API 26 and later, and startService on
            // older versions.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * If the registry already holds a map for the file, that map is adopted, given this service's
     * callbacks and, with merge, fed the old map's items. Otherwise the current map is kept (with
     * merge) or replaced with a new one, registered under the file as a placeholder, and a loader
     * is started. When LOADED arrives for the still-current file, the handler calls this again
     * with merge, and any different map then registered under the name absorbs the placeholder.
     */
    private void switchFile(String file, boolean merge) {
        AudioCacheMap newMap = getAudioCacheMap(file);
        if (newMap == null) {
            // With merge, the current map is the placeholder, so its items reach the loaded map.
            if (!merge || cacheMap == null) cacheMap = new AudioCacheMap(fileDeleteCallback);
            cacheMap.listener = statusListener;
            registerMap(file, cacheMap);
            // begin loading the file's cache from storage
            startLoader(file);
        } else {
            newMap.deleteCallback = fileDeleteCallback;
            newMap.listener = statusListener;
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        // This is set before any load finishes, so the LOADED broadcast for this file passes the
        // currentFile check in the loader receiver.
        currentFile = file;
    }

    /**
     * True only when the last change is strictly later than the last finished save. Both start at
     * zero, so a new service is clean until its first status change or load.
     */
    private boolean isDirty() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused by download() and by every progress update. The "audio_cache" channel
     * id matches the channel created in onCreate, and setOnlyAlertOnce stops repeated progress
     * updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");

            notificationBuilder.setContentTitle(getString(R.string.status_downloading));

            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Save the currently loaded audio cache to persistent storage.
     *
     * @param file The file name to save to persistent storage.
     */
    private void saveCache(String file) {
        // Always saves cacheMap under the given name. setCacheFile calls this with the old file's
        // name before switching away from it.
        startSaver(file, cacheMap);
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // NetworkUtils gets its context here, before any download or delete asks
        // NetworkUtils.isAvailable.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.setContext(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one uses low importance, is hidden on
        // the lock screen, and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already creates a map; this replaces it only when it is null or is
        // AudioCacheMap.EMPTY, so the service never edits that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(fileDeleteCallback);
        }

        // With this listener attached, every status change marks the map dirty and is broadcast.
        cacheMap.listener = statusListener;

        // Each receiver is registered once, guarded by its null check, and its filter lists every
        // action its onReceive handles.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.DJ.Slo.Gelanggang.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.DJ.Slo.Gelanggang.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.DJ.Slo.Gelanggang.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.DJ.Slo.Gelanggang.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.DJ.Slo.Gelanggang.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.DJ.Slo.Gelanggang.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.DJ.Slo.Gelanggang.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.DJ.Slo.Gelanggang.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Cleared at registration so a name left over from an earlier instance cannot block
            // the first save.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.DJ.Slo.Gelanggang.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.DJ.Slo.Gelanggang.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.DJ.Slo.Gelanggang.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.DJ.Slo.Gelanggang.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.DJ.Slo.Gelanggang.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.DJ.Slo.Gelanggang.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.DJ.Slo.Gelanggang.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Unregisters the receivers and saves pending changes of the cache.
     */
    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so that save's result no longer reaches
        // this instance. savingFile is cleared first, so saveIfChanged can start a saver even
        // while another is running.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map may stay in the static registry, so its callbacks are detached to stop it
        // calling into this destroyed service.
        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Called when the system is running low on memory.
     */
    @Override
    public void onLowMemory() {
        // Only the default handling runs; the cache is not trimmed on low memory.
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM take no action here. SAVE_CACHE and
     * LOAD_CACHE fall back to currentFile when no name is given, and SAVE_CACHE with
     * ONLY_IF_CHANGED saves only a dirty map. LOAD_CACHE only starts a loader, whose result is
     * applied only if that file is current. DOWNLOAD and DELETE pass their extras to download and
     * deleteCached.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.DJ.Slo.Gelanggang.AudioCache.action.START")) {

        } else if (action.equals("com.DJ.Slo.Gelanggang.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.FILENAME");
            if (file == null || file.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) file = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.DJ.Slo.Gelanggang.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveCache(file);
            }
        } else if (action.equals("com.DJ.Slo.Gelanggang.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.FILENAME");
            if (file == null || file.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) file = currentFile;
            }
            startLoader(file);
        } else if (action.equals("com.DJ.Slo.Gelanggang.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.DJ.Slo.Gelanggang.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.DJ.Slo.Gelanggang.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY_INTENT");
            download(fromUrl, overwrite, autoplay, pi);
        } else if (action.equals("com.DJ.Slo.Gelanggang.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI");
            deleteCached(fromUrl);
        }
        // If killed, do not restart.
        return START_NOT_STICKY;
    }

    /**
     * Called when a task of the app is removed by the user.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        // Only the default handling runs when the app's task is removed.
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Announces a finished download with its key and the local path.
     */
    final void broadcastDownloaded(final String key, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.DJ.Slo.Gelanggang.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", key);
        intent.putExtra("com.DJ.Slo.Gelanggang.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that a cache file has been loaded or merged into the current map.
     */
    final void broadcastLoaded(final String file) {
        Intent intent = new Intent();
        intent.setAction("com.DJ.Slo.Gelanggang.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.DJ.Slo.Gelanggang.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or a plain load is cancelled, with the file name.
     */
    final void broadcastCancelled(final String file) {
        Intent intent = new Intent();
        intent.setAction("com.DJ.Slo.Gelanggang.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.DJ.Slo.Gelanggang.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.DJ.Slo.Gelanggang.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.DJ.Slo.Gelanggang.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that the file cached for a key was deleted.
     */
    final void broadcastDeleted(final String key, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.DJ.Slo.Gelanggang.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", key);
        intent.putExtra("com.DJ.Slo.Gelanggang.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent on the same ERROR action as broadcastError, with a readable message and the key in the
     * FILE extra.
     */
    final void broadcastErrorMessage(final String key, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.DJ.Slo.Gelanggang.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.DJ.Slo.Gelanggang.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.DJ.Slo.Gelanggang.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The file must not be null, and an empty name is ignored. Example: with "a" current,
     * setCacheFile("b") registers and saves a's map, then switchFile("b", false) adopts b's
     * registered map or starts a new map and a loader. When no file is current yet, the present
     * map is merged into the new file's map instead and nothing is saved.
     */
    public final void setCacheFile(String file) {
        if (file.length() <= 0) return;
        if (cacheMap != null) {
            // If already current, do nothing.
            if (file.equals(currentFile)) return;
            // Without a current file, switch and merge the current map into the new one.
            if (currentFile == null || currentFile.length() <= 0) {
                switchFile(file, true);
                return;
            }
            // Place into the map with its filename.
            registerMap(currentFile, cacheMap);
            // Save current file.
            saveCache(currentFile);
        }
        switchFile(file, false);
    }

    /**
     * The file must not be null. The loader is started directly with MERGE_AND_DELETE rather than
     * through startLoader, so loadingFile is untouched; the flag routes the result to the merge
     * branch of the loader receiver. The current file and any file marked not found are skipped.
     */
    public final void loadAndMerge(final String file) {
        if (file.length() > 0) {
            // Files that were not found before are skipped.
            boolean notFound = false;
            final SharedPreferences pf = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (pf != null) {
                notFound = pf.getBoolean("notfound_" + file, false);
            }
            if (!notFound && !file.equals(currentFile)) {
                final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.DJ.Slo.Gelanggang.extra.FILENAME", file);
                // This prompts merging of the loaded map into the current map
                // and deleting of the loaded file.
                loaderIntent.putExtra("com.DJ.Slo.Gelanggang.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Uses no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean enqueueDownload(String key) {
        // Download with default options and no auto-play intent.
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is cached and has a path, even though the delete then runs
     * asynchronously and may fail later. Returns false without a map, with an empty key, without
     * network, or when the key is not cached. A file already missing is marked not downloaded and
     * READY at once, with no broadcast. An empty path changes nothing but still returns true.
     */
    public final boolean deleteCached(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (cacheMap.isCached(key)) {
                    final String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        final File audioCacheFile = new File(path);
                        if (audioCacheFile.exists()) {
                            // The callback runs after the deletion, and only then are the map and
                            // listeners updated.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public final void onComplete(boolean success) {
                                    if (success) {
                                        cacheMap.setDownloaded(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                            return true;
                        } else {
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A key already queued returns true immediately, before any other check. Without overwrite, a
     * cached key whose file still exists is set READY and announced as ALREADY_IN_CACHE.
     * Otherwise, if the network is available, the key is queued and counted. The method returns
     * false when there is no map, the key is empty, or the network is unavailable.
     */
    public final boolean download(final String key, final boolean overwrite,
                               final boolean autoplay, final PendingIntent pendingIntent) {
        if (isQueued(key)) return true;

        if (cacheMap != null && key != null && key.length() > 0) {
            // Do not enqueue more downloads if file already exists.
            boolean cached = false;
            if (!overwrite) {
                cached = cacheMap.isCached(key);
                if (cached) {
                    final String path = cacheMap.getPath(key);
                    final File audioCacheFile = new File(path);
                    if (audioCacheFile.exists()) {
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        // Send broadcast about the cache file.
                        Intent intent = new Intent();
                        intent.setAction("com.DJ.Slo.Gelanggang.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", key);
                        intent.putExtra("com.DJ.Slo.Gelanggang.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
            }

            if (NetworkUtils.isAvailable()) {
                // QUEUED is set first, and statusListener broadcasts it and marks the map dirty.
                cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                File dirs = new File(cacheMap.getDirectory());
                dirs.mkdirs();
                // A new path from createPath replaces any stored path before it is sent to the
                // downloader.
                String newPath = cacheMap.createPath(key);
                cacheMap.setPath(key, newPath);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", key);
                downloaderIntent.putExtra("com.DJ.Slo.Gelanggang.extra.TO_PATH", cacheMap.getPath(key));
                downloaderIntent.putExtra("com.DJ.Slo.Gelanggang.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY", autoplay);
                // The current file name travels with the download and returns on the downloader's
                // broadcasts. The receiver uses it to tell this file's downloads from ones queued
                // under an earlier file.
                downloaderIntent.putExtra("com.DJ.Slo.Gelanggang.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloaderIntent.putExtra("com.DJ.Slo.Gelanggang.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloaderIntent.putExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader is always told not to overwrite; this method's overwrite flag
                // only skips the already-cached check above.
                downloaderIntent.putExtra("com.DJ.Slo.Gelanggang.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra(
                        "com.DJ.Slo.Gelanggang.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                // Each queued download calls startForeground again with the same id that progress
                // updates later replace.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counted before the downloader starts. The three receivers lower the count again
                // when a counted key ends.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(downloaderIntent);
                markQueued(key);
                return true;
            }
        }

        return false;
    }

    /**
     * False for a null key or when no key is queued.
     */
    final boolean isQueued(String key) {
        if (queuedUrls != null && key != null) {
            return queuedUrls.contains(key);
        }
        return false;
    }

    /**
     * Creates the set on first use; an ArraySet stays small for few keys.
     */
    private void markQueued(String key) {
        if (queuedUrls == null) queuedUrls = new ArraySet<>();
        queuedUrls.add(key);
    }

    /**
     * False when no map is held.
     */
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * True if the key has an entry in the current map, whether or not its file is downloaded.
     */
    public final boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    /**
     * Returns an empty string when no map is held.
     */
    public final String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is held.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Pinning is stored as the map's downloaded flag for the key.
     */
    public final void setItemPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, pinned);
        }
    }

    /**
     * A CANCEL is sent only for keys that are QUEUED or DOWNLOADING. Status and counters change
     * later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                CacheItem.CacheState state = cacheMap.getStatus(key);
                if (state == CacheItem.CacheState.QUEUED
                        || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.DJ.Slo.Gelanggang.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", key);
                    intent.putExtra("com.DJ.Slo.Gelanggang.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.DJ.Slo.Gelanggang.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Changes reach statusListener through the map, so they are broadcast and mark the map dirty.
     */
    public final void setItemStatus(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    /**
     * Forwards progress for one key to the current map.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Every status change from a held map stamps lastChangeTime, which makes isDirty true. It then
     * broadcasts STATUS_CHANGE with the state's name and the key in the FILE extra, and finally
     * notifies the optional listener.
     */
    private CacheBinding.Listener statusListener = new CacheBinding.Listener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.DJ.Slo.Gelanggang.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.DJ.Slo.Gelanggang.extra.STATUS", state.name());
            intent.putExtra("com.DJ.Slo.Gelanggang.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) listener.onStatusChanged(key, state);
        }
    };

    /**
     * {@link FileDownloader} broadcasts statuses of downloads. This receiver will post this
     * information to the UI using local broadcasts and update the {@code cacheMap} with
     * the information.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each broadcast is handled only when the download was queued for the current file or its
         * key is in the current map. Any other broadcast is dropped, except DOWNLOADED, which is
         * handed to the updater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The cache file the download was queued for, as sent by download() or
            // cancelDownload().
            String queuedFile = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.AUDIO_CACHE_FILENAME");
            // True only when the file name sent with the download equals the current file; a
            // missing name counts as false.
            boolean forCurrentAudioCache = (queuedFile != null && queuedFile.equals(currentFile));

            if ("com.DJ.Slo.Gelanggang.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (forCurrentAudioCache || cacheMap.contains(fromUrl)) {
                        final String toPath = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.TO_PATH");
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
                        // A download reported by the downloader also counts as queued, so
                        // download() will not start it again.
                        markQueued(fromUrl);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.DJ.Slo.Gelanggang.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI", fromUrl);
                        downloadingIntent.putExtra("com.DJ.Slo.Gelanggang.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.DJ.Slo.Gelanggang.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (forCurrentAudioCache || cacheMap.contains(fromUrl)) {
                        final String toPath = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.TO_PATH");
                        // The downloaded flag is set before the status change, so listeners that
                        // react to DOWNLOADED see the flag already set.
                        cacheMap.setDownloaded(fromUrl, true);
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before the key is removed below, because isQueued would return
                        // false afterwards.
                        boolean wasUserQueued = (forCurrentAudioCache || isQueued(fromUrl));
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUrl);
                            if (queuedUrls.isEmpty()) queuedUrls = null;
                        }
                        broadcastDownloaded(fromUrl, toPath);
                        // Only counted downloads lower the count. When the last one ends, the map
                        // is saved if dirty and stopForeground(true) also removes the
                        // notification.
                        if (wasUserQueued) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater.
                    if (!forCurrentAudioCache) {
                        String filePath = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.TO_PATH");
                        if (queuedFile != null && !queuedFile.isEmpty()
                                && fromUrl != null && !fromUrl.isEmpty()
                                && filePath != null && !filePath.isEmpty()) {
                            // Carries all of the downloader's extras plus the file, key and path
                            // so the updater can record the download in that file. A key present
                            // in the current map but queued for another file goes through both
                            // branches; the updater's result returns to AudioCacheUpdaterReceiver.
                            Intent updaterIntent = new Intent("com.DJ.Slo.Gelanggang.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.DJ.Slo.Gelanggang.extra.AUDIO_CACHE_FILENAME", queuedFile);
                            updaterIntent.putExtra("com.DJ.Slo.Gelanggang.extra.KEY", fromUrl);
                            updaterIntent.putExtra("com.DJ.Slo.Gelanggang.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.DJ.Slo.Gelanggang.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (forCurrentAudioCache || cacheMap.contains(fromUrl)) {
                        // Missing extras read as zero bytes.
                        long progress = intent.getLongExtra("com.DJ.Slo.Gelanggang.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.DJ.Slo.Gelanggang.extra.TOTAL_BYTES", 0L);
                        String filePath = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.TO_PATH");
                        // The shown name is the text after the last '/' or, failing that, the last
                        // '\\'. Example: "/a/b/song.mp3" has its last '/' at index 4, giving
                        // "song.mp3"; a path without either separator is shown whole.
                        String fileName = "";
                        if (filePath != null) {
                            int index = filePath.lastIndexOf('/');
                            if (index < 0) index = filePath.lastIndexOf('\\');
                            if (index >= 0) fileName = filePath.substring(index + 1);
                            else fileName = filePath;
                        }
                        // Byte counts are narrowed to int because setProgress takes int values.
                        // Notifying the same id replaces the foreground notification in place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.DJ.Slo.Gelanggang.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (forCurrentAudioCache || cacheMap.contains(fromUrl)) {
                        // The status is set for any handled key; the queue and count change only
                        // for counted keys.
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);
                        if (forCurrentAudioCache || isQueued(fromUrl)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUrl);
                                if (queuedUrls.isEmpty()) queuedUrls = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.DJ.Slo.Gelanggang.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (forCurrentAudioCache || cacheMap.contains(fromUrl)) {
                        // The downloader's message is passed on when present; otherwise a generic
                        // error without text is sent.
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUrl, message);
                        } else {
                            broadcastError();
                        }
                        // As with cancellation, only counted keys release the queue entry and the
                        // count.
                        if (forCurrentAudioCache || isQueued(fromUrl)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUrl);
                                if (queuedUrls.isEmpty()) queuedUrls = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives messages from the saver service and passes them on to the UI.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Only broadcasts for savingFile are accepted. Every outcome clears savingFile and starts
         * any pending nextFile load, so a waiting load starts however the save ends.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // On success, changes made after the save began stay dirty, and the UI gets this
            // service's own SAVED broadcast.
            if ("com.DJ.Slo.Gelanggang.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Clean as of the save's start: changes made while it was writing stay dirty.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.DJ.Slo.Gelanggang.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.DJ.Slo.Gelanggang.extra.FILENAME", file);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }

            // A cancelled save leaves lastSaveTime unchanged, so the map stays dirty.
            if ("com.DJ.Slo.Gelanggang.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }

            // A failed save likewise leaves the map dirty for the next saveIfChanged.
            if ("com.DJ.Slo.Gelanggang.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives messages from the loader service, handles them locally using a mutable
     * {@link AudioCacheMap}, and passes them back to the UI.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * A loaded map is either merged with the current map (MERGE_AND_DELETE) or, for a plain
         * load, applied only if its file is still current. Loads for a file that is no longer
         * current are dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.DJ.Slo.Gelanggang.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.DJ.Slo.Gelanggang.extra.MERGE_AND_DELETE", false);
                    // In a merge, the loaded file's registered map absorbs the current map and
                    // becomes the current map under currentFile. Its stored file is then deleted,
                    // marked not found and removed from the registry, so loadAndMerge will not
                    // load it again.
                    if (mergeAndDelete) {
                        boolean loaded = false;
                        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                            AudioCacheMap map = getAudioCacheMap(file);
                            if (map != null) {
                                map.deleteCallback = fileDeleteCallback;
                                map.listener = statusListener;
                                if (map != cacheMap && cacheMap != null) map.merge(cacheMap);
                                cacheMap = map;
                                registerMap(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is ignored.
                                File json = getFileStreamPath(file);
                                final String path = json.getAbsolutePath();
                                if (json.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, file);
                                AudioCacheService.registerMap(file, null);
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // Marked as a change, so the next saveIfChanged writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else {
                        // switchFile with merge moves the placeholder's items into the map now
                        // registered for the file.
                        if (file.equals(currentFile)) {
                            switchFile(file, true);
                            if (file.equals(nextFile)) nextFile = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";
                        }
                    }
                }
            }

            // Reports only cancellation of the load tracked in loadingFile.
            if ("com.DJ.Slo.Gelanggang.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }

            // A missing file in a merge load is only marked, so loadAndMerge skips it next time.
            // For a plain load of the tracked file, a generic error is broadcast.
            if ("com.DJ.Slo.Gelanggang.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.DJ.Slo.Gelanggang.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) markNotFound(AudioCacheService.this, file);
                else if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            // Errors in merge loads are not reported; plain loads of the tracked file broadcast a
            // generic error.
            if ("com.DJ.Slo.Gelanggang.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.DJ.Slo.Gelanggang.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Starts a loader for the given cache file.
     *
     * @param file The file to load into the cache.
     */
    final void startLoader(String file) {
        // A file already loading is skipped. A different file replaces loadingFile, so the earlier
        // load's CANCELLED and ERROR broadcasts are then ignored.
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            // Start a loader.
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.DJ.Slo.Gelanggang.extra.FILENAME", file);
            loadingFile = file;
            startService(loaderIntent);
            // A pending file counts as started once its loader is running.
            if (file.equals(nextFile)) nextFile = "";
        }
    }

    /**
     * Receives the results of the {@link AudioCacheUpdater} for downloads of other cache files.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles results of downloads that were recorded into other cache files. SAVED always
         * broadcasts DOWNLOADED, and runs autoplay when requested. For counted keys, SAVED,
         * CANCELLED and ERROR also release the queue entry and lower the count, saving and leaving
         * the foreground when it reaches zero.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.DJ.Slo.Gelanggang.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.PATH");
                    // Run autoplay here, if applicable.
                    boolean autoplay = intent.getBooleanExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.DJ.Slo.Gelanggang.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // The key is checked before it is removed, because only keys still queued may
                    // lower the count.
                    boolean wasUserQueued = isQueued(key);
                    if (wasUserQueued) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) queuedUrls = null;
                        }
                        broadcastDownloaded(key, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            }

            // A cancelled update for an uncounted key is ignored.
            if ("com.DJ.Slo.Gelanggang.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) queuedUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // Errors for uncounted keys are ignored and produce no broadcast.
            if ("com.DJ.Slo.Gelanggang.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.DJ.Slo.Gelanggang.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) queuedUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
