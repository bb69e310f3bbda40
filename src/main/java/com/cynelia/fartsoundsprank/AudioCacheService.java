/*
 * Keeps an in-memory map of cached audio items for a named cache file, and handles downloads,
 * deletions, loads and saves of that map by starting helper services and listening for their local
 * broadcasts. Requests arrive as intents in onStartCommand or as direct calls through the binder.
 * They start FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater, and record
 * what is in flight in loaderFileName, savedFileName, pendingDownloads and activeDownloads. Four
 * inner receivers, registered in onCreate, take the helpers' replies, update cacheMap and
 * rebroadcast outcomes under the AudioCache broadcast actions. When the last tracked download
 * ends, they save the map if it changed and leave the foreground. Maps are shared across instances
 * through the static cacheMaps registry, keyed by cache file name, so switching files keeps the
 * old map reachable and a merge can fold one map into another.
 */
package com.cynelia.fartsoundsprank;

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

public class AudioCacheService extends Service implements CacheController {
    /**
     * Process-wide registry of maps keyed by cache file name, shared by every instance of this
     * service. putCacheMap creates it lazily, so it stays null until the first registration, and
     * getCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose load is in flight, or "" when none is. loadFile ignores a
     * second request for the same name until a LOADED reply for the current file, or a CANCELLED,
     * FILE_NOT_FOUND or ERROR reply for that name, clears it.
     */
    private String loaderFileName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or "" when none is. startSaver skips a
     * second save of that name until the saver's SAVED, CANCELLED or ERROR reply for it arrives.
     */
    private String savedFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Optional extra observer, handed each status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private CacheController.CacheStatusListener statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name the current cacheMap is registered under, or "" until a file is chosen. It is the
     * fallback file for SAVE_CACHE and LOAD_CACHE and the tag put on each download this instance
     * starts.
     */
    private String currentFileName = "";
    /**
     * Load deferred until a save settles. Each saver reply starts this load if it is non-empty and
     * then clears it.
     */
    private String pendingLoadFileName = "";
    /**
     * isChanged compares this with lastChangeTime. It is set only when a SAVED reply matching
     * savedFileName arrives; lastChangeTime is stamped on each status change and after a load or
     * merge.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Downloads started by this instance that have not yet been seen to end. When it falls to
     * zero, a changed map is saved and the foreground notification is removed. It is clamped at
     * zero, so extra end reports cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * Keys with a download in flight. It holds null rather than an empty set, because each removal
     * resets it to null once the last key leaves.
     */
    private Set<String> pendingDownloads;

    /**
     * Receives delete outcomes from the map. Success becomes a DELETED broadcast; failure becomes
     * an ERROR broadcast carrying the localized message with the file path.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {

        @Override
        public void onDeleted(String key, String filepath, boolean success) {
            if (success) {
                sendDeleted(key, filepath);
            } else {
                String msg = getString(R.string.unable_to_delete_file, filepath);

                sendErrorMessage(key, msg);
            }
        }
    };
    /**
     * The map in use. switchCache and the merge path of the loader receiver replace it, and
     * onDestroy sets it to null, which is why most accessors below check it for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);
    /**
     * Attached as statusListener to each map made current. Each change stamps lastChangeTime, so
     * isChanged turns true and the next save-if-changed writes the map out.
     */
    private CacheController.CacheStatusListener cacheStatusListener = new CacheController.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();

            AudioCacheService.this.sendStatusChange(key, status);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind, giving clients direct
        // calls to the public methods below.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

        @Override
    public void onCreate() {
            super.onCreate();

            localBroadcastManager = LocalBroadcastManager.getInstance(this);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Channels exist only from Android O on; the id "audio_cache" must match the one given
            // to the notification builder, or the download notification would have no channel
            // there.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Create the channel for the notification
                NotificationChannel mChannel =
                        new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

                // Low importance with no lockscreen content, badge, lights or vibration keeps the
                // ongoing download notification quiet.
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                mChannel.setShowBadge(false);
                mChannel.enableLights(false);
                mChannel.enableVibration(false);

                notificationManager.createNotificationChannel(mChannel);
            }

        // A map left null, or set to the shared EMPTY instance, is replaced by a fresh one, so the
        // status listener is attached to a map this instance owns.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheListener);
        }

            cacheMap.statusListener = cacheStatusListener;

            // Each receiver is registered only while its field is null, so a repeated onCreate on
            // the same instance does not register it twice; onDestroy unregisters each one and
            // sets the field back to null.
            if (downloaderReceiver == null) {
                // Covers the whole downloader lifecycle: DOWNLOADING, PROGRESS, DOWNLOADED,
                // CANCELLED and ERROR, all handled by FileDownloaderReceiver.
                IntentFilter intentFilter = new IntentFilter("com.cynelia.fartsoundsprank.FileDownloader.broadcast.DOWNLOADED");

                intentFilter.addAction("com.cynelia.fartsoundsprank.FileDownloader.broadcast.DOWNLOADING");
                intentFilter.addAction("com.cynelia.fartsoundsprank.FileDownloader.broadcast.PROGRESS");
                intentFilter.addAction("com.cynelia.fartsoundsprank.FileDownloader.broadcast.CANCELLED");
                intentFilter.addAction("com.cynelia.fartsoundsprank.FileDownloader.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                downloaderReceiver = new FileDownloaderReceiver();

                if (downloaderReceiver != null) {
                    localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
                }
            }

                // Saver replies are matched against savedFileName, which starts empty so the first
                // save of any name goes ahead.
                if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.cynelia.fartsoundsprank.AudioCacheSaver.broadcast.SAVED");

            saverFilter.addAction("com.cynelia.fartsoundsprank.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.cynelia.fartsoundsprank.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    saverReceiver = new AudioCacheSaverReceiver();

                    if (saverReceiver != null) {
                        localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                        savedFileName = "";
                    }
                }

                // Loader replies are matched against loaderFileName, which starts empty so the
                // first load of any name goes ahead.
                if (loaderReceiver == null) {
                    IntentFilter loaderFilter = new IntentFilter("com.cynelia.fartsoundsprank.AudioCacheLoader.broadcast.LOADED");

                    loaderFilter.addAction("com.cynelia.fartsoundsprank.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                    loaderFilter.addAction("com.cynelia.fartsoundsprank.AudioCacheLoader.broadcast.CANCELLED");
                    loaderFilter.addAction("com.cynelia.fartsoundsprank.AudioCacheLoader.broadcast.ERROR");
                    loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    loaderReceiver = new AudioCacheLoaderReceiver();

                    if (loaderReceiver != null) {
                        localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                        loaderFileName = "";
                    }
                }

                // Updater replies concern downloads whose reply was tagged with a cache file other
                // than the current one.
                if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.cynelia.fartsoundsprank.AudioCacheUpdater.broadcast.SAVED");

            updaterFilter.addAction("com.cynelia.fartsoundsprank.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.cynelia.fartsoundsprank.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    updaterReceiver = new AudioCacheUpdaterReceiver();

                    if (updaterReceiver != null) {
                        localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
                    }
                }
            }

        @Override
        public void onLowMemory() {

    super.onLowMemory();
        }

        @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM have empty branches, and an unknown action
        // does nothing but return.
        String action = intent.getAction();

        if (action.equals("com.cynelia.fartsoundsprank.AudioCache.action.START")) {
        } else if (action.equals("com.cynelia.fartsoundsprank.AudioCache.action.SAVE_CACHE")) {
            // An absent or empty FILENAME falls back to the current file. If that is empty too,
            // startSaver ignores the empty name and nothing is saved.
            String filename = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            // With ONLY_IF_CHANGED true, the save runs only when a status change is newer than the
            // last completed save. False saves regardless, though startSaver still skips a name
            // that is already being saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.cynelia.fartsoundsprank.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || isChanged()) {
                saveCacheFile(filename);
            }
        } else if (action.equals("com.cynelia.fartsoundsprank.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving; loadFile ignores an empty name and a load already in
            // flight for the same name.
            String filename = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            loadFile(filename);
        } else if (action.equals("com.cynelia.fartsoundsprank.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.cynelia.fartsoundsprank.AudioCache.action.DOWNLOAD")) {
            // A missing AUTOPLAY_INTENT arrives as null and is passed on as no callback.
            String uri = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cynelia.fartsoundsprank.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.cynelia.fartsoundsprank.AudioCache.action.DELETE")) {
            // The key to delete travels in the FROM_URI extra, the same extra that carries
            // download keys.
            String key = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.FROM_URI");

            deleteCachedFile(key);
        }

        // If the process is killed, the system does not restart the service just to redeliver a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savedFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the receivers are gone, so the saver's reply to this save reaches no receiver
        // of this instance. savedFileName was cleared above, so startSaver does not skip this save
        // as already in flight.
        saveCurrentIfChanged();

        // Detaching the listeners keeps the maps, which are still held in cacheMaps, from calling
        // back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.cacheListener = null;
        }

        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.cacheListener = null;
            }
        }

        // Later calls on this instance find no map and fall back to their defaults: false, "", or
        // CacheItem.empty().
        cacheMap = null;

        super.onDestroy();
    }

        @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    private void saveCurrentIfChanged() {
        // Saves only when a status change is newer than the last completed save. An empty
        // currentFileName makes startSaver do nothing.
        boolean changed = isChanged();

        if (changed) {
            System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    // Returns the shared cache map registered under the file name
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, before any map has been registered, or when
        // nothing is stored under the name.
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Registers cache under filename, or removes the entry when cache is null. A null or empty
     * name is ignored, so the registry never holds an empty key.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Sets the private preference "notfound_" plus the file name, which mergeCache reads to skip
     * that file later. apply writes in the background. Nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * This setter and the two below do nothing once onDestroy has cleared cacheMap.
     */
    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public void setStatus(String key, CacheItem.State newStatus) {
    if (cacheMap != null) {
        cacheMap.setStatus(key, newStatus);
    }
}

    public void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * The enum constant's name is what is sent, so renaming a State constant changes the
     * broadcast value.
     */
    void sendStatusChange(String key, CacheItem.State status) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.cynelia.fartsoundsprank.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Creates the set on first use, since it is reset to null whenever it empties; adding a key
     * already present leaves it unchanged.
     */
    private void trackPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Returns true when the key is already pending, when it is already cached (file present and no
     * overwrite asked), or when a download was started. Returns false when there is no map, the
     * key is null or empty, or StorageChecker.isDownloadAllowed() refuses.
     */
    public boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent callbackIntent) {
        // If already pending, then nothing to do
        if (isPending(key)) {
            return true;
        }

        // The builder is shared. Progress updates put a file name into its content text, so the
        // text is reset to empty for the notification shown when this download enters the
        // foreground.
        Notification notification = getNotificationBuilder().setContentText("").build();

        if (cacheMap != null && key != null && key.length() > 0) {
            // A key marked downloaded counts as cached only if its file still exists. If the file
            // is gone, the code falls through and downloads it again.
            if (!overwrite && cacheMap.isDownloaded(key)) {
                String filepath = cacheMap.getPath(key);
                File file = new File(filepath);

                if (file.exists()) {
                    // Status goes back to NONE and ALREADY_IN_CACHE is broadcast instead of
                    // DOWNLOADED. activeDownloads and pendingDownloads are not touched, because no
                    // download starts.
                    cacheMap.setStatus(key, CacheItem.State.NONE);
                    sendAlreadyInCache(key, filepath);
                    return true;
                }
            }

            if (StorageChecker.isDownloadAllowed()) {
                cacheMap.setStatus(key, CacheItem.State.QUEUED);

                // Creates the cache folder and any parents before the downloader writes into it;
                // the boolean result of mkdirs is not checked.
                File fileDir = new File(cacheMap.getDirectory());

                fileDir.mkdirs();

                // The item's path is reset to the default path for the key each time, so TO_PATH
                // below, read back from the map, is that default path even when overwriting.
                String defaultFilepath = cacheMap.getDefaultPath(key);

                cacheMap.setPath(key, defaultFilepath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.cynelia.fartsoundsprank.extra.FROM_URI", key);
                intent.putExtra("com.cynelia.fartsoundsprank.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.cynelia.fartsoundsprank.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY", autoPlay);
                // Tags the download with the current file. Replies carry the tag back, and
                // FileDownloaderReceiver compares it with currentFileName to decide whether the
                // result belongs to this map or goes through AudioCacheUpdater.
                intent.putExtra("com.cynelia.fartsoundsprank.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.cynelia.fartsoundsprank.extra.TIMESTAMP",  System.currentTimeMillis());

                if (callbackIntent != null) {
                    intent.putExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY_INTENT", callbackIntent);
                }

                intent.putExtra("com.cynelia.fartsoundsprank.extra.OVERWRITE", overwrite);

                ArrayList<String> list = new ArrayList<>();

                list.add("text/html");
                intent.putStringArrayListExtra("com.cynelia.fartsoundsprank.extra.UNACCEPTABLE_MIME_TYPES", list);
                // Every download started here increments activeDownloads. The receivers decrement
                // it when the end of a pending key is reported.
                activeDownloads++;
                // Entering the foreground with the shared notification id keeps the service
                // running while downloads are active. Progress updates reuse the id, and
                // stopForeground runs when activeDownloads returns to zero.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                trackPending(key);
                return true;
            }
        }

        return false;
    }

/**
 * Shorthand for download with no overwrite, no autoplay and no callback; same return rules.
 */
public boolean queueDownload(String key) {
        return download(key, false, false, null);
}

    // Cancel any queued or in progress downloads
    public void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items get a cancel request. The outcome comes back as a
        // FileDownloader CANCELLED broadcast, which sets the status and ends pending tracking.
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.State status = cacheMap.getStatus(key);

            if (status == CacheItem.State.QUEUED || status == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent("com.cynelia.fartsoundsprank.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.cynelia.fartsoundsprank.extra.FROM_URI", key);
                intent.putExtra("com.cynelia.fartsoundsprank.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.cynelia.fartsoundsprank.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public boolean contains(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    /**
     * Returns true when a delete was started, when the file was already gone, or when the item has
     * no path. Returns false if there is no map, the key is empty, storage is not allowed, or the
     * item is not marked downloaded.
     */
    public boolean deleteCachedFile(final String key) {
        if (cacheMap != null && key != null && key.length() > 0 && StorageChecker.isDownloadAllowed()) {
            if (cacheMap.isDownloaded(key)) {
                final String filepath = cacheMap.getPath(key);

                if (filepath != null && filepath.length() > 0) {
                    File file = new File(filepath);

                    if (file.exists()) {
                        // The outcome arrives later through this listener; the true returned below
                        // only means the delete was started.
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                            @Override
                            public void onDeleteResult(boolean result) {
                                // On success the item stays in the map as NONE, no longer marked
                                // downloaded.
                                if (result) {
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setStatus(key, CacheItem.State.NONE);
                                    sendDeleted(key, filepath);
                                } else {
                                    String msg = getString(R.string.unable_to_delete_file, filepath);

                                    sendErrorMessage(key, msg);
                                }
                            }
                        });

                        fileDeleteTask.execute(filepath);
                        return true;
                    } else {
                        // A missing file is treated as already deleted: the entry is reset at
                        // once, but no DELETED broadcast is sent on this path.
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.State.NONE);
                        return true;
                    }
                } else {
                    // No path means nothing to delete, so this reports success without changing
                    // the entry.
                    return true;
                }

            }
        }

        return false;
    }

    public boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * The path of a CacheItem's fileName in the cache folder.
     */
    public String getCacheFilePath(String fileName) {
        // Does not consult the map; it joins the cache folder with the name. For example, "a.mp3"
        // becomes the folder path followed by "/a.mp3".
        return new File(AudioCacheMap.getDirectory(), fileName).getPath();
    }

    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        // With no map, an empty item is returned rather than null.
        return CacheItem.empty();
    }

    private boolean isChanged() {
        // Example: a status change at 1500 ms after a save recorded at 1200 ms gives true. A SAVED
        // reply handled at 1800 ms then makes it false until the next change.
        boolean result = lastChangeTime > lastSaveTime;

        return result;
    }

    public void mergeCache(String key) {
        // Starts the loader in merge-and-delete mode for another cache file, so the loader
        // receiver can fold that file's map into the current one. The current file itself, and
        // files flagged not found, are skipped.
        if (key.length() > 0) {
            boolean notfound = false;

            if (key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);

                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + key, false);
                }
            }

            // A file flagged by markNotFound after an earlier merge or a missing file is never
            // loaded again from here.
            if (!notfound && !key.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.cynelia.fartsoundsprank.extra.FILENAME", key);
                intent.putExtra("com.cynelia.fartsoundsprank.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    boolean isPending(String key) {
        // A null key, or a set reset to null, means not pending.
        if (pendingDownloads != null && key != null) {
            return pendingDownloads.contains(key);
        }

        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused for every download notification. The channel id matches
            // onCreate; setOnlyAlertOnce keeps progress updates from alerting again, and
            // setOngoing prevents swipe dismissal.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void saveCacheFile(String filename) {
        startSaver(filename, cacheMap);
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                // A save already in flight for the same name makes this a no-op. savedFileName is
                // set before the start, so the saver's replies can be matched against it.
                if (!filename.equals(savedFileName)) {
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);

                    // Register the map under the file name
                    putCacheMap(filename, cache);
                    // The map itself is not put in the intent; it is reachable through the
                    // cacheMaps registry under this name.
                    saveIntent.putExtra("com.cynelia.fartsoundsprank.extra.FILENAME", filename);
                    savedFileName = filename;

                    // ContextCompat uses startForegroundService on Android O and later, and
                    // startService before.
                    ContextCompat.startForegroundService(this, saveIntent);
                }
            }
        }
    }

        /**
         * The key and file path travel as FROM_URI and TO_PATH, the same pair used by
         * ALREADY_IN_CACHE, DELETED and DOWNLOADING.
         */
        void sendDownloaded(String key, String filepath) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.cynelia.fartsoundsprank.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
        }

    void sendAlreadyInCache(String key, String filepath) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.cynelia.fartsoundsprank.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
}

    void sendDeleted(String key, String filepath) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.cynelia.fartsoundsprank.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * LOADED carries only the cache file name, for both plain loads and merges.
     */
    void sendLoaded(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.cynelia.fartsoundsprank.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by load and save cancels; download cancels only change the item's status.
     */
    void sendCancelled(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.cynelia.fartsoundsprank.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when no detail is known.
     */
    void sendError() {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.cynelia.fartsoundsprank.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the key in FILE and the text in ERROR_MESSAGE.
     */
    void sendErrorMessage(String uri, String errorMessage) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.cynelia.fartsoundsprank.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

        void loadFile(String filename) {
        // Empty names, and a repeat of the load in flight, are ignored. Clearing
        // pendingLoadFileName when it names this file keeps the saver replies from starting the
        // same load a second time.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loaderFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.cynelia.fartsoundsprank.extra.FILENAME", filename);
                loaderFileName = filename;
                startService(loadIntent);

                if (filename.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Example with current "a" switching to "b": the map is registered under "a", a save of "a"
     * starts, and "b" gets its registered map or a fresh one that is then loaded. The same name
     * returns early.
     */
    public void changeCacheFile(String filename) {
        if (filename.length() > 0) {
            // With no map there is nothing to keep, so the switch starts straight away with a
            // fresh map.
            boolean needToSave = cacheMap != null;

            if (needToSave) {
                if (filename.equals(currentFileName)) {
                    return;
                }

                // With no current name yet, setupOnly keeps the map in use and gives it the new
                // name, so entries gathered before any file was chosen are not lost.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                putCacheMap(currentFileName, cacheMap);
                saveCacheFile(currentFileName);
            }

            switchCache(filename, false);
        }
    }

    /**
     * If no map is registered under the name, a fresh map becomes current (with setupOnly, the map
     * in use is kept) and a load of the file starts. Otherwise the registered map is adopted.
     */
    private void switchCache(String filename, boolean setupOnly) {
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {
            if (!setupOnly) {
                cacheMap = new AudioCacheMap(cacheListener);
            }
            // Reattached here because a fresh map starts with no listener, and a kept map may have
            // had it cleared.
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(filename, cacheMap);
            // The new map is registered before the load starts, so the registry already holds it
            // under this name.
            loadFile(filename);
        } else {
            // Update the references
            map.cacheListener = cacheListener;
            map.statusListener = cacheStatusListener;

            // Merge the previous map's entries into the registered one
            if (setupOnly && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        // The loader receiver adopts a plain LOADED reply only when its name equals
        // currentFileName, so this assignment is what lets the load just started be accepted.
        currentFileName = filename;
    }

    /**
     * Maps FileDownloader replies onto this service's state. A reply counts for this map when it
     * is tagged with the current file or its key is already in cacheMap; other replies are
     * ignored, except DOWNLOADED, which is passed to AudioCacheUpdater for the file it was tagged
     * with.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrent = false;

            if (file != null) {
                 // Example: a download started while current was "a" and the user then switched to
                 // "b". Its reply is tagged "a", so forCurrent is false.
                 forCurrent = file.equals(AudioCacheService.this.currentFileName);
            }

            if ("com.cynelia.fartsoundsprank.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (forCurrent || cacheMap.contains(key)) {
                        String filepath = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.TO_PATH");

                        cacheMap.setStatus(key, CacheItem.State.DOWNLOADING);
                        // Re-adds the key to pendingDownloads, so a download known only through
                        // its broadcast is still tracked until it ends; activeDownloads is not
                        // incremented here.
                        trackPending(key);
                        sendDownloading(key, filepath);
                    }
                }
            }

            if ("com.cynelia.fartsoundsprank.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (forCurrent || cacheMap.contains(key)) {
                        String filepath = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.TO_PATH");

                        // Marked downloaded before the status is set, so an observer of the status
                        // change sees the item as downloaded.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.State.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY", false);

                        if (autoPlay) {
                            PendingIntent autoPlayCallback = intent.getParcelableExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY_INTENT");

                            // The callback fires before pending tracking ends and before
                            // DOWNLOADED is broadcast; a cancelled PendingIntent is ignored.
                            if (autoPlayCallback != null) {
                                try {
                                    autoPlayCallback.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // For a download tagged with the current file, the counter is decremented
                        // even when the key is not in pendingDownloads.
                        boolean wasPending = forCurrent || isPending(key);

                        // Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(key, filepath);

                        if (wasPending) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Example: tagged "a" while current is "b". The updater gets the original
                    // extras plus file, key and path, so the record in "a" can be marked
                    // downloaded; its SAVED reply later sends DOWNLOADED and ends pending tracking
                    // here. If the key is also in cacheMap, both this block and the one above run.
                    if (!forCurrent) {
                        String filepath = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.TO_PATH");

                        if (file != null && file.length() > 0
                                && key != null && key.length() > 0
                                && filepath != null && filepath.length() > 0) {

                            Intent intentToStart = new Intent("com.cynelia.fartsoundsprank.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                intentToStart.putExtras(intent.getExtras());
                            }

                            intentToStart.putExtra("com.cynelia.fartsoundsprank.extra.AUDIO_CACHE_FILENAME", file);
                            intentToStart.putExtra("com.cynelia.fartsoundsprank.extra.KEY", key);
                            intentToStart.putExtra("com.cynelia.fartsoundsprank.extra.PATH", filepath);

                            ContextCompat.startForegroundService(AudioCacheService.this, intentToStart);
                        }
                    }
                }
            } else if ("com.cynelia.fartsoundsprank.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (forCurrent || cacheMap.contains(key)) {
                        long bytesReceived = intent.getLongExtra("com.cynelia.fartsoundsprank.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.cynelia.fartsoundsprank.extra.TOTAL_BYTES", 0);
                        String filepath = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.TO_PATH");

                        // A missing path becomes "", which leaves the notification text empty.
                        filepath = filepath != null ? filepath : "";

                        // Show only the file name part of the path
                        if (filepath != null) {
                            // Example: "/cache/audio/clip.mp3" shows as "clip.mp3". With no
                            // forward slash the backslash is tried, and with no separator at all
                            // the text is kept whole.
                            int index = filepath.lastIndexOf('/');

                            if (index < 0) {
                                index = filepath.lastIndexOf('\\');
                            }

                            if (index >= 0) {
                                filepath = filepath.substring(index + 1);
                            }
                        }

                        // The byte counts are cast to int for the progress bar. A totalBytes of 0
                        // gives a determinate bar at 0 of 0.
                        Notification notification = getNotificationBuilder().setContentText(filepath).setProgress((int) totalBytes, (int) bytesReceived, false).build();

                        // Same id as startForeground, so this updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.cynelia.fartsoundsprank.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (forCurrent || cacheMap.contains(key)) {
                        // Only the status records the cancel. No AudioCache CANCELLED broadcast is
                        // sent, since that action is used for load and save cancels.
                        cacheMap.setStatus(key, CacheItem.State.CANCELLED);
                        boolean wasPending = forCurrent || isPending(key);

                        if (wasPending) {
                            // Remove from pending list
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.cynelia.fartsoundsprank.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (forCurrent || cacheMap.contains(key)) {
                        // The status is set before the error broadcast, so listeners that query
                        // the item see ERROR.
                        cacheMap.setStatus(key, CacheItem.State.ERROR);

                        String msg = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.ERROR_MESSAGE");

                        if (msg != null && msg.length() > 0) {
                            // The key goes in the FILE extra, the message in ERROR_MESSAGE.
                            sendErrorMessage(key, msg);
                        } else {
                            // Without a message, the generic error carries an empty FILE extra, so
                            // listeners cannot tell which key failed.
                            sendError();
                        }

                        // Pending tracking ends for errors too, so a failed key can be queued
                        // again through download.
                        boolean wasPending = forCurrent || isPending(key);

                        if (wasPending) {
                            // Remove from pending list
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    void sendDownloading(String key, String filepath) {
        Intent intent = new Intent();

        intent.setAction("com.cynelia.fartsoundsprank.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.fartsoundsprank.extra.FROM_URI", key);
        intent.putExtra("com.cynelia.fartsoundsprank.extra.TO_PATH", filepath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the two-argument form, the text goes in the FILE extra, and no ERROR_MESSAGE extra is
     * set.
     */
    void sendErrorMessage(String errorMessage) {
        Intent intent = new Intent();

        intent.setAction("com.cynelia.fartsoundsprank.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.fartsoundsprank.extra.FILE", errorMessage);

        localBroadcastManager.sendBroadcast(intent);
    }

        /**
         * Handles replies for downloads handed to AudioCacheUpdater because they were tagged with
         * another cache file. It reads the KEY and PATH extras set when the updater was started.
         */
        public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cynelia.fartsoundsprank.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.KEY");

                if (key != null && key.length() > 0) {
                    String filepath = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY", false);

                    // Autoplay runs here, not in FileDownloaderReceiver, for downloads tagged with
                    // another file.
                    if (autoPlay) {
                        PendingIntent autoPlayCallback = intent.getParcelableExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY_INTENT");

                        if (autoPlayCallback != null) {
                            try {
                                autoPlayCallback.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A key that is not pending still gets its DOWNLOADED broadcast, but the
                    // counter is left alone.
                    if (isPending(key)) {
                        // Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(key, filepath);
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, filepath);
                    }
                }
            } else if ("com.cynelia.fartsoundsprank.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR only end tracking; no broadcast is sent to listeners for
                // them.
                String key = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cynelia.fartsoundsprank.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. Plain loads are adopted only for the current file; merge-and-delete
     * replies, started by mergeCache, fold another file's map into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cynelia.fartsoundsprank.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean deletedIt = false;

                    // Example with current "b" merging "a": the map registered as "a" takes
                    // cacheMap's entries, becomes current and is registered as "b". The private
                    // file "a" is deleted, flagged not found, and dropped from the registry.
                    if (intent.getBooleanExtra("com.cynelia.fartsoundsprank.extra.MERGE_AND_DELETE", false)) {
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(filename);

                            // Nothing happens unless a map is registered under the merged name by
                            // the time the reply arrives; LOADED is then not broadcast either.
                            if (map != null) {
                                // Update the references
                                if (map != null) {
                                    map.cacheListener = cacheListener;
                                    map.statusListener = cacheStatusListener;

                                    // Merge the previous map's entries into the loaded one
                                    if (map != cacheMap && cacheMap != null) {
                                        map.merge(cacheMap);
                                    }

                                    cacheMap = map;
                                    putCacheMap(currentFileName, cacheMap);
                                }

                                // Delete the merged cache file
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                        }
                                    });

                                    fileDeleteTask.execute(path);
                                }

                                // Flagged whether or not the delete succeeds, so mergeCache will
                                // not try this file again.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                deletedIt = true;
                            }
                        }

                        // Stamping lastChangeTime makes isChanged true, so the next
                        // save-if-changed writes the merged map under the current name.
                        if (deletedIt) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // setupOnly adopts the map registered under the name, merging entries
                        // gathered during the load into it, or keeps the current map when none is
                        // registered.
                        switchCache(filename, true);

                        if (filename.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        // The loaded map counts as changed until it is saved, so a later
                        // save-if-changed writes it back out.
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        loaderFileName = "";
                    }
                }
            } else if ("com.cynelia.fartsoundsprank.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.FILENAME");

                // Cancels are reported only for the load in flight; stale replies are dropped.
                if (filename != null && filename.equals(loaderFileName)) {
                    sendCancelled(filename);
                    loaderFileName = "";
                }
            } else if ("com.cynelia.fartsoundsprank.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.FILENAME");

                // During a merge, a missing file is only flagged; listeners get no error.
                if (intent.getBooleanExtra("com.cynelia.fartsoundsprank.extra.MERGE_AND_DELETE", false)) {
                    // Recorded not found for later checking
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loaderFileName)) {
                    sendError();
                    loaderFileName = "";
                }
            } else if ("com.cynelia.fartsoundsprank.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.FILENAME");

                // Errors during a merge are silent. A plain load error is reported only for the
                // load in flight.
                if (!intent.getBooleanExtra("com.cynelia.fartsoundsprank.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loaderFileName)) {
                        sendError();
                        loaderFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Saver replies are matched on savedFileName. Each outcome clears it, which allows the next
     * save of that name, and starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cynelia.fartsoundsprank.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.FILENAME");

                if (filename != null && filename.equals(savedFileName)) {
                    // This is the time the reply is handled, so changes made while the save was
                    // running also count as saved.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.cynelia.fartsoundsprank.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.cynelia.fartsoundsprank.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savedFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.cynelia.fartsoundsprank.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.FILENAME");

                if (filename != null && filename.equals(savedFileName)) {
                    // lastSaveTime is unchanged here, so isChanged stays true and a later
                    // save-if-changed tries again.
                    sendCancelled(filename);
                    savedFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.cynelia.fartsoundsprank.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.FILENAME");

                if (filename != null && filename.equals(savedFileName)) {
                    // As with a cancel, a failed save leaves isChanged true for the next attempt.
                    sendError();
                    savedFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
}
