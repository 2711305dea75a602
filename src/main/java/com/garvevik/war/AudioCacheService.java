/*
 * Runs an Android service that keeps the map of cached audio files for one cache file at a time
 * and coordinates separate downloader, loader, saver and updater services through local
 * broadcasts. Requests arrive as start intents or as calls to the AudioCacheManager methods.
 * Downloads go to FileDownloader, and its results come back to FileDownloaderReceiver, which
 * updates item states, forwards items of other cache files to AudioCacheUpdater and relays events
 * as AudioCache broadcasts. A static table shared by every instance in the process maps cache file
 * names to their maps, so a map can be found again by its file name. The fields savingFileName and
 * loadingFileName track the one save and one load in flight, activeDownloads keeps the service in
 * the foreground while downloads run, and two timestamps decide whether the map must be saved
 * again; onCreate must run before anything that broadcasts.
 */
package com.garvevik.war;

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
 * Audio cache service that manages files in the cache.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Every AudioCacheMap this service builds, in the field initializer, in onCreate and in
     * selectCache, is given this size.
     */
    static int getDefaultCacheSize() { return 1024; }
    /**
     * Static table from cache file name to its map, shared by every service instance in the
     * process. It stays null until the first registerMap call, so every reader checks for null
     * first; ConcurrentHashMap allows lookups and updates from more than one thread.
     */
    private static Map<String, AudioCacheMap> sharedMaps;

    /**
     * A null or empty name is ignored. A null map removes the entry for that name instead of
     * storing it, so registerMap(name, null) is how a map is dropped from the table.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) { return; }

        if (sharedMaps == null) {
            sharedMaps = new ConcurrentHashMap<>();
        }
        if (map != null) {
            sharedMaps.put(filename, map);
        } else {
            sharedMaps.remove(filename);
        }
    }

    /**
     * Reads the flag that markNotFound stores in the private preferences file AudioCacheService
     * under notfound_ plus the name. An empty name, or a name whose flag was never stored, yields
     * false.
     */
    static boolean wasNotFound(Context context, String filename) {
        if (filename.length() <= 0) { return false; }

        boolean notFound = false;
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
                MODE_PRIVATE);
        if (sp != null) {
            notFound = sp.getBoolean("notfound_" + filename, false);
        }
        return notFound;
    }

    /**
     * Stores true under the same key that wasNotFound reads. apply() writes to disk in the
     * background, but the in-memory preferences object is updated at once, so a wasNotFound call
     * right after already sees true. Nothing in this class stores false, so once set the flag
     * stays.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) { return; }

        SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
                MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, and for a name
     * with no entry.
     */
    public static AudioCacheMap getRegisteredMap(String filename) {
        if (filename == null || filename.length() <= 0 || sharedMaps == null) {
            return null;
        }
        return sharedMaps.get(filename);
    }

    /** The file of key's download in the map registered under filename; null when it has none. */
    static String getDownloadedPath(String filename, String key) {
        AudioCacheMap map = getRegisteredMap(filename);
        // A path is looked up only when the map exists and its item is flagged downloaded; the
        // next line also requires the file to exist on disk, so an entry whose file was removed
        // yields null.
        String path = map != null && map.getItem(key).downloaded ? map.getPath(key) : null;
        return path != null && new File(path).exists() ? path : null;
    }

    /**
     * Keys with a download in flight. The set is created on first use and set back to null when
     * its last key is removed, which isPending treats as empty.
     */
    private Set<String> pendingDownloads;        // Items in the download queue
    /**
     * Assigned in onCreate; every broadcast and receiver registration uses it, so nothing that
     * broadcasts may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file whose map is current; empty means none has been selected yet.
     * FileDownloaderReceiver compares the cache file of each download result against it.
     */
    String currentFileName = "";

    /**
     * Name of the cache file whose save is in flight, or empty. startSaver refuses a second save
     * of the same name until a saver result clears it.
     */
    private String savingFileName;
    /**
     * Name of the cache file whose load is in flight, or empty. loadFile refuses a second load of
     * the same name, and plain loader results are acted on only when they match it.
     */
    private String loadingFileName;
    /**
     * A file name waiting to be loaded; the saver receiver loads it after any save result, and
     * loadFile clears it when that name is loaded.
     */
    private String queuedFileName = "";
    /**
     * Millisecond timestamps compared by hasChangedSinceSave: item status changes, loads and
     * merges set lastChangeTime, and a finished save sets lastSaveTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Downloads started in the foreground and not yet settled. startDownloadForeground raises it,
     * each matching result lowers it, and when it reaches zero, where it is clamped, the cache is
     * saved if changed and the foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * Handed to each map this service creates or adopts; turns the map's delete results into a
     * DELETED broadcast, or into an error broadcast carrying the localized message with the file
     * name.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String uri, String filename, boolean success) {
            if (success) {
                broadcastDeleted(uri, filename);
            } else {
                // Tell the UI the file could not be deleted.
                broadcastErrorMessage(
                        uri,
                        getString(R.string.unable_to_delete_file, filename)
                );
            }
        }
    };

    /**
     * Exists before onCreate so the bound methods have a map; onCreate replaces it when it is null
     * or the shared EMPTY_MAP and then attaches itemListener.
     */
    AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Attached as the status listener of the current map. Each status change stamps
     * lastChangeTime, which makes hasChangedSinceSave true and so leads to a save once downloads
     * finish, then broadcasts STATUS_CHANGE with the state name and key, and finally passes the
     * change on to statusListener when one is set.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.garvevik.war.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garvevik.war.extra.STATUS", status.name());
            intent.putExtra("com.garvevik.war.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // These two must come first: the receivers registered below need the broadcast manager,
        // and download and deleteFile consult NetworkChecker.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        notificationManager = (NotificationManager)getSystemService(
                NOTIFICATION_SERVICE);
        // From Android O on, notifications need a channel; this creates the audio_cache channel
        // that getNotificationBuilder uses, at low importance, hidden on the lock screen and with
        // no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        // Status changes of the map must reach itemListener so that lastChangeTime and the
        // STATUS_CHANGE broadcasts follow them.
        currentMap.statusListener = itemListener;

        // Listen for broadcasts of the file downloader.
        if (downloaderReceiver == null) {
            // Each receiver is registered only while its field is null, so the same instance never
            // registers it twice; onDestroy unregisters it and sets the field back to null.
            IntentFilter filter = new IntentFilter(
                    "com.garvevik.war.FileDownloader.broadcast.DOWNLOADED"
            );
            filter.addAction("com.garvevik.war.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvevik.war.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvevik.war.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.war.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver,
                    filter);
        }

        // Listen for broadcasts of the cache saver.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.garvevik.war.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvevik.war.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvevik.war.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // No save can be in flight before the saver receiver exists, so the in-flight name
            // starts empty; the loader's name below is reset the same way.
            savingFileName = "";
        }

        // Listen for broadcasts of the cache loader.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.garvevik.war.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvevik.war.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garvevik.war.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.war.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        // Listen for broadcasts of the cache updater.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.garvevik.war.AudioCacheUpdater.broadcast.SAVED"
            );
            filter.addAction("com.garvevik.war.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garvevik.war.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no result reaches this instance during teardown.
        // Resetting savingFileName here also keeps startSaver below from refusing the final save
        // as a duplicate of one still recorded as in flight.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save changes to disk before we shutdown the service.
        if (hasChangedSinceSave()) {
            // The saver runs as its own service; its result broadcast no longer reaches this
            // instance, because the saver receiver was unregistered above.
            startSaver(currentFileName, currentMap);
        }
        // The map stays in the static table when startSaver registered it, so its listeners are
        // cleared to stop it calling back into a destroyed service. Nulling the field then makes
        // the bound methods that check currentMap fall back to their empty results.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action: START and SET_ITEM only bring the service up, and any other
        // unknown action does nothing. Every path returns START_NOT_STICKY, so the system does not
        // recreate the service after killing it unless a new start intent arrives.
        final String action = intent.getAction();
        if (action.equals("com.garvevik.war.AudioCache.action.START")) {
            // no action
        } else if (action.equals("com.garvevik.war.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.garvevik.war.extra.FILENAME");
            // A missing file name falls back to the current one; if both are empty, the name stays
            // empty and startSaver returns without saving.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save happens only when a status change, load or merge
            // came after the last finished save.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.garvevik.war.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.garvevik.war.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garvevik.war.extra.FILENAME");

            // If file name was not specified, then load the current cache again.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // loadFile drops an empty name and a name whose load is already in flight.
            loadFile(filename);
        } else if (action.equals("com.garvevik.war.AudioCache.action.SET_ITEM")) {
            // no action
        } else if (action.equals("com.garvevik.war.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.garvevik.war.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garvevik.war.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garvevik.war.extra.AUTOPLAY", false);
            // The source URI is the item key; the optional PendingIntent is sent after the
            // download completes, and only when AUTOPLAY is set.
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.garvevik.war.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.garvevik.war.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.garvevik.war.extra.FROM_URI");
            // DELETE uses the same FROM_URI extra as the key; the boolean result is not used here.
            deleteFile(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public final void setItemSize(String key, int size) {
        // These setters forward to the current map, which reports status changes to itemListener;
        // after onDestroy the map is null and they do nothing.
        if (currentMap != null) {
            currentMap.setItemSize(key, size);
        }
    }


    @Override
    public final void updateItem(String key, int size, CacheItem.State status) {
        if (currentMap != null) {
            currentMap.updateItem(key, size, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.State status) {
        if (currentMap != null) {
            currentMap.setItemStatus(key, status);
        }
    }

    @Override
    public final boolean deleteFile(final String key) {
        // Returns false, changing nothing, when there is no map, the key is empty, the network is
        // unavailable, or the key is not cached. For a cached key it returns true before the file
        // is deleted, so the caller learns the outcome only from the DELETED or ERROR broadcast.
        if (currentMap == null) { return false; }
        if (key == null || key.length() <= 0) { return false; }
        if (!NetworkChecker.isNetworkAvailable()) { return false; }

        if (currentMap.isCached(key)) {
            final String path = currentMap.getPath(key);
            // A cached item with an empty path is still reported as handled but is left unchanged.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Delete the file in the background.
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onFileDeleted(boolean success) {
                                    if (success) {
                                        // The item goes back to NONE and unsaved, so a later
                                        // download without overwrite fetches it again.
                                        currentMap.setSaved(key, false);
                                        // setItemStatus reaches itemListener, so the reset is
                                        // broadcast and the cache counts as unsaved.
                                        currentMap.setItemStatus(key,
                                                CacheItem.State.NONE);
                                        broadcastDeleted(key, path);
                                    } else {
                                        // Tell the UI the file could not be
                                        // deleted.
                                        broadcastErrorMessage(
                                                key,
                                                getString(
                                                        R.string.unable_to_delete_file,
                                                        path
                                                )
                                        );
                                    }
                                }
                            }
                    );
                    task.execute(path);
                } else {
                    // The file does not exist, so simply mark it in the cache.
                    currentMap.setSaved(key, false);
                    currentMap.setItemStatus(key,
                            CacheItem.State.NONE);
                }
            }
            return true;
        }
        return false;
    }

    final void selectCache(String filename, boolean createIfMissing) {
        // With no map registered under the name, a fresh empty map becomes current at once and a
        // load of the file is started to fill it; items of the previous map are not carried over
        // on this path. A registered map instead gets both listeners and, with createIfMissing,
        // absorbs the items of the previous current map before replacing it. Either way the name
        // becomes currentFileName.
        AudioCacheMap map = getRegisteredMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            currentMap.statusListener = itemListener;
            registerMap(filename, currentMap);
            // When called from the LOADED handler for the name being loaded, loadingFileName still
            // holds that name, so this call returns without starting a second load.
            loadFile(filename);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = itemListener;
            if (createIfMissing && currentMap != null && map != currentMap) {
                // Add all items of the currently loaded cache
                // to the new cache.
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        currentFileName = filename;
    }

    /**
     * A key that is already pending returns true at once and is not counted again. Otherwise, once
     * the download is queued, the service enters the foreground and counts one more active
     * download.
     */
    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayPendingIntent) {
        // Never download the same file twice.
        if (isPending(key)) {
            // A pending key is not queued again, counted again or checked against the network.
            return true;
        }

        if (currentMap == null || key == null || key.length() <= 0) { return false; }

        // Without overwrite, a cached item whose file still exists is answered from the cache: its
        // status goes to NONE and ALREADY_IN_CACHE is broadcast, with no network needed. A cached
        // item whose file is gone falls through and is downloaded again.
        if (!overwrite) {
            if (currentMap.isCached(key)) {
                String path = currentMap.getPath(key);
                if (new File(path).exists()) {
                    currentMap.setItemStatus(key, CacheItem.State.NONE);
                    // Tell the receiver the file is already in the cache
                    // and does not have to be downloaded again.
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
        }

        // The network is required only from here, so a missing network returns false before the
        // counter or the foreground state changes.
        if (!NetworkChecker.isNetworkAvailable()) { return false; }

        // Make the download service a foreground service.
        startDownloadForeground(getNotificationBuilder()
                .setContentText("")
                .build()
        );

        // QUEUED reaches itemListener, so the change is broadcast and time-stamped before the
        // downloader is started.
        currentMap.setItemStatus(key, CacheItem.State.QUEUED);
        // The cache directory is created when missing, because the downloader is given a path
        // inside it; mkdirs just returns false when the directory already exists.
        new File(currentMap.getDirectory()).mkdirs();
        // The path is generated and stored in the map first, and the intent then reads it back
        // from the map, so the downloader writes where the map expects the file.
        String path = currentMap.generatePath(key);
        currentMap.setPath(key, path);
        Intent intent = new Intent(AudioCacheService.this,
                FileDownloader.class);
        intent.putExtra("com.garvevik.war.extra.FROM_URI", key);
        intent.putExtra("com.garvevik.war.extra.TO_PATH",
                currentMap.getPath(key));
        intent.putExtra("com.garvevik.war.extra.ACCEPT_HEADER",
                "audio/*");
        intent.putExtra("com.garvevik.war.extra.AUTOPLAY",
                autoplay);
        // The cache file name lets FileDownloaderReceiver tell later whether the result belongs to
        // the cache current at that moment or must be forwarded to AudioCacheUpdater.
        intent.putExtra("com.garvevik.war.extra.AUDIO_CACHE_FILENAME",
                currentFileName);
        intent.putExtra("com.garvevik.war.extra.TIMESTAMP",
                System.currentTimeMillis());
        if (autoplayPendingIntent != null) {
            intent.putExtra("com.garvevik.war.extra.AUTOPLAY_INTENT",
                   autoplayPendingIntent);
        }
        // The downloader always gets OVERWRITE false; the overwrite argument only decided whether
        // the cache check above ran.
        intent.putExtra("com.garvevik.war.extra.OVERWRITE", false);
        ArrayList<String> mimeTypeList = new ArrayList<>();
        mimeTypeList.add("text/html");
        intent.putStringArrayListExtra(
                "com.garvevik.war.extra.UNACCEPTABLE_MIME_TYPES",
                mimeTypeList
        );
        startService(intent);
        // Keep track of which items are currently being downloaded.
        addPendingDownload(key);
        return true;
    }

    @Override
    public final boolean downloadWithDefaults(String key) {
        // Same as download with no overwrite, no autoplay and no callback intent, so an existing
        // cached file is reused.
        return download(key, false, false, null);
    }

    @Override
    public final String getItemPath(String key) {
        // The getters answer from the current map and give an empty string, an empty item or false
        // once onDestroy has cleared it.
        if (currentMap != null) {
            return currentMap.getPath(key);
        }
        return "";
    }

    @Override
    public final String getItemFileName(String key) {
        if (currentMap != null) {
            return currentMap.getFileName(key);
        }
        return "";
    }

    @Override
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        return CacheItem.createEmpty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (currentMap != null) {
            return currentMap.contains(key);
        }
        return false;
    }

    @Override
    public final boolean isItemCached(String key) {
        if (currentMap != null) {
            return currentMap.isCached(key);
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    @Override
    public final void markItemSaved(String key, boolean value) {
        if (currentMap != null) {
            currentMap.setSaved(key, value);
        }
    }

    /** The file of a cache item's path. */
    final String getFilePath(String path) {
        return path;
    }

    final void saveCache(String filename) {
        // All checks live in startSaver: an empty name, no map, or a save of that name already in
        // flight means nothing starts.
        startSaver(filename, currentMap);
    }

    final void loadFile(String filename) {
        // An empty name, or the name whose load is already in flight, is dropped. loadingFileName
        // is set before the loader starts and stays set until a loader result for that name clears
        // it.
        if (filename == null || filename.length() <= 0) { return; }
        if (filename.equals(loadingFileName)) { return; }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.garvevik.war.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);

        // Loading the queued name satisfies the queue, so the queue is cleared.
        if (filename.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }


    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so each progress update changes the same builder before a new
        // notification is built from it. It uses the audio_cache channel created in onCreate;
        // setOnlyAlertOnce keeps repeated updates silent and setOngoing keeps the user from
        // dismissing it.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            ).setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String key) {
        // A set, so a key added twice, by download and again on the DOWNLOADING broadcast, keeps a
        // single entry.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    private void startDownloadForeground(Notification notification) {
        // Each call counts one download. All calls share one notification id, which the PROGRESS
        // handler reuses to update the notification in place.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void startSaver(String newFileName, AudioCacheMap newMap) {
        // Refuses a null or empty name, a missing map, or a name whose save is already in flight.
        if (newFileName == null || newFileName.length() <= 0) { return; }
        if (newMap == null) { return; }
        if (newFileName.equals(savingFileName)) { return; }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is put in the static table under the name before the saver starts, so the map
        // can be found by that file name, the only thing the intent carries.
        AudioCacheService.registerMap(newFileName, newMap);
        intent.putExtra("com.garvevik.war.extra.FILENAME", newFileName);
        savingFileName = newFileName;
        // ContextCompat starts it as a foreground service on Android O and later, where the
        // started service must call startForeground shortly after, and as a plain service on
        // earlier versions.
        ContextCompat.startForegroundService(this, intent);
    }

    private void saveIfChanged() {
        // Called when the last active download settles, so a burst of downloads ends in one save.
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, currentMap);
        }
    }


    /**
     * Listens for the results of the cache updater service.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles results of AudioCacheUpdater, which FileDownloaderReceiver starts for
            // downloads that belonged to a cache file other than the current one. Such keys can
            // still be pending here, so the counter is settled the same way as for a direct
            // download.
            final String action = intent.getAction();

            if ("com.garvevik.war.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(
                        "com.garvevik.war.extra.KEY");
                // SAVED without a key is ignored entirely, including its autoplay intent.
                if (key == null || key.length() <= 0) { return; }

                String path = intent.getStringExtra(
                        "com.garvevik.war.extra.PATH");

                boolean autoplay = intent.getBooleanExtra(
                        "com.garvevik.war.extra.AUTOPLAY", false);
                // The caller's PendingIntent is sent only when autoplay was requested; a cancelled
                // intent is ignored.
                if (autoplay) {
                    PendingIntent pi = intent.getParcelableExtra(
                            "com.garvevik.war.extra.AUTOPLAY_INTENT");
                    // Tell the caller that the download was completed.
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException e) {
                            // no action
                        }
                    }
                }

                // If this file is in the queue, then decrement
                // number of active downloads, which will let the
                // service leave the foreground once the last
                // file is downloaded.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    // Example: with two downloads active, the first result lowers the count to 1
                    // and the service stays in the foreground; the second lowers it to 0, saves if
                    // changed and calls stopForeground(true), which also removes the notification.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save the cache if it has changed since the last save.
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // The file is not in the queue, but the download
                    // is reported anyway.
                    broadcastDownloaded(key, path);
                }
            } else if ("com.garvevik.war.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
                    || "com.garvevik.war.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(
                        "com.garvevik.war.extra.KEY");
                if (key == null || key.length() <= 0) { return; }

                // Cancellations and errors settle the counter only for pending keys; no broadcast
                // is sent from here, and keys that are not pending are ignored.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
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


    /**
     * Listens for the asynchronous file downloader,
     * which downloads new cache items in the background.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // forCurrent compares the cache file the download was started for with the one current
            // now; if the cache was switched meanwhile, the result counts as another cache's. Each
            // action below updates the current map when forCurrent is true or the map already
            // holds the key.
            boolean forCurrent = false;
            String cacheFileName = intent.getStringExtra(
                    "com.garvevik.war.extra.AUDIO_CACHE_FILENAME"
            );
            if (cacheFileName != null && cacheFileName.equals(currentFileName)) {
                forCurrent = true;
            }

            if ("com.garvevik.war.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(
                        "com.garvevik.war.extra.FROM_URI");
                if (key == null || key.length() <= 0) { return; }
                // DOWNLOADING marks the state and makes the key pending, even a key that download
                // did not add, but it does not raise activeDownloads; the event is relayed as an
                // AudioCache DOWNLOADING broadcast.
                if (forCurrent || currentMap.contains(key)) {
                    String path = intent.getStringExtra(
                            "com.garvevik.war.extra.TO_PATH");
                    currentMap.setItemStatus(key,
                                    CacheItem.State.DOWNLOADING);
                    addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.garvevik.war.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.garvevik.war.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.garvevik.war.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.garvevik.war.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(
                        "com.garvevik.war.extra.FROM_URI");
                if (key == null || key.length() <= 0) { return; }

                if (forCurrent || currentMap.contains(key)) {
                    String path = intent.getStringExtra(
                            "com.garvevik.war.extra.TO_PATH");
                    // The item becomes saved and DOWNLOADED; the status change goes through
                    // itemListener and stamps the change time that saveIfChanged checks below.
                    currentMap.setSaved(key, true);
                    currentMap.setItemStatus(key,
                            CacheItem.State.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(
                            "com.garvevik.war.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra(
                                "com.garvevik.war.extra.AUTOPLAY_INTENT");
                        // Tell the caller that the download was completed.
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // no action
                            }
                        }
                    }

                    // If this file is in the queue, then decrement
                    // the number of active downloads, which will let the
                    // service leave the foreground once the last
                    // file is downloaded.
                    boolean decrement = false;
                    // Whether to decrement is decided before the key leaves the pending set, since
                    // isPending would be false afterwards. A result for the current cache counts
                    // even when its key is not pending.
                    if (forCurrent || isPending(key)) {
                        decrement = true;
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);
                    if (decrement) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache if it has changed since the last save.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Results for any other cache file are forwarded to AudioCacheUpdater with all of
                // the downloader's extras plus the file name, key and path. This runs even when
                // the key was also found in the current map above, so both blocks can handle the
                // same result.
                if (!forCurrent ) {
                    String path = intent.getStringExtra(
                            "com.garvevik.war.extra.TO_PATH");
                    // Nothing is forwarded when the cache file name or the path is missing or
                    // empty.
                    if (cacheFileName != null && !cacheFileName.isEmpty() &&
                            key != null && !key.isEmpty() &&
                            path != null && !path.isEmpty()) {
                        // Tell the updater service that an item of
                        // another cache has been downloaded.
                        Intent updateIntent = new Intent(
                                "com.garvevik.war.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(),
                                AudioCacheUpdater.class
                        );
                        updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra(
                                "com.garvevik.war.extra.AUDIO_CACHE_FILENAME",
                                cacheFileName
                        );
                        updateIntent.putExtra(
                                "com.garvevik.war.extra.KEY",
                                key
                        );
                        updateIntent.putExtra(
                                "com.garvevik.war.extra.PATH",
                                path
                        );
                        // Started as a foreground service, in the same way as the saver.
                        ContextCompat.startForegroundService(
                                AudioCacheService.this,
                                updateIntent
                        );
                    }
                }
            }

            if ("com.garvevik.war.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(
                        "com.garvevik.war.extra.FROM_URI");
                if (key == null || key.length() <= 0) { return; }
                if (forCurrent || currentMap.contains(key)) {
                    // Progress and total default to 0 when absent. Both are cast to int for the
                    // notification, so byte counts above Integer.MAX_VALUE wrap around.
                    long progress = intent.getLongExtra(
                            "com.garvevik.war.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra(
                            "com.garvevik.war.extra.TOTAL_BYTES", 0L);
                    String title = "";
                    String path = intent.getStringExtra(
                            "com.garvevik.war.extra.TO_PATH");
                    // The notification text is the last path segment, cut at the last '/' or, when
                    // there is none, at the last '\'; for example /x/y/song.mp3 gives song.mp3,
                    // and a path with neither separator is shown whole.
                    if (path != null) {
                        title = path;
                        int d = title.lastIndexOf('/');
                        if (d < 0) {
                            d = title.lastIndexOf('\\');
                        }
                        if (d >= 0) {
                            title = title.substring(d + 1);
                        }
                    }
                    Notification n = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Same id as the foreground notification from startDownloadForeground, so the
                    // running notification is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }

            if ("com.garvevik.war.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(
                        "com.garvevik.war.extra.FROM_URI");
                if (key == null || key.length() <= 0) { return; }

                // CANCELLED sets the state and settles the counter exactly as DOWNLOADED does, but
                // sends no DOWNLOADED broadcast; the state change itself is broadcast through
                // itemListener.
                if (forCurrent || currentMap.contains(key)) {
                    currentMap.setItemStatus(key,
                            CacheItem.State.CANCELLED);
                    boolean decrement = false;
                    if (forCurrent || isPending(key)) {
                        decrement = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (decrement) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.garvevik.war.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(
                        "com.garvevik.war.extra.FROM_URI");
                if (key == null || key.length() <= 0) { return; }

                if (forCurrent || currentMap.contains(key)) {
                    currentMap.setItemStatus(key,
                            CacheItem.State.ERROR);
                    // A message from the downloader is passed on in an AudioCache ERROR broadcast;
                    // without one, broadcastError sends an ERROR with an empty FILE extra. The
                    // counter is then settled as for a cancellation.
                    String errorMessage = intent.getStringExtra(
                            "com.garvevik.war.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0 ) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.garvevik.war.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.garvevik.war.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean decrement = false;
                    if (forCurrent || isPending(key)) {
                        decrement = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (decrement) {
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


    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles results of AudioCacheLoader. Apart from CANCELLED, results carrying
            // MERGE_AND_DELETE never touch loadingFileName.
            String action = intent.getAction();

            if ("com.garvevik.war.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvevik.war.extra.FILENAME");
                if (filename == null || filename.length() <= 0) { return; }

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.garvevik.war.extra.MERGE_AND_DELETE", false
                );

                boolean newCache = true;

                // Merging: the map registered under the loaded name takes the listeners and the
                // current map's items, becomes current and is registered under the current file
                // name, which does not change. The loaded file is then deleted, marked not found
                // and dropped from the table. With no map registered under it, or when it is the
                // current name, nothing changes and no LOADED broadcast is sent.
                if (mergeAndDelete) {
                    if (!filename.equals(currentFileName)) {
                        AudioCacheMap map = getRegisteredMap(filename);
                        if (map != null) {
                            map.deleteListener = mapListener;
                            map.statusListener = itemListener;
                            if (map != currentMap && currentMap != null) {
                                // Line up all items in the old map on
                                // the new one, in case some might be missing.
                                map.mergeFrom(currentMap);
                            }
                            currentMap = map;
                            // After this, getRegisteredMap(currentFileName) returns the merged
                            // map.
                            registerMap(currentFileName, currentMap);
                            // Destroy the old file, after its contents
                            // have been merged into the new one.
                            File file = getFileStreamPath(filename);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the deletion result is not used.
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(
                                        new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onFileDeleted(boolean success) {
                                                // Nothing to do once the old file is deleted.
                                            }
                                        }
                                );
                                task.execute(path);
                            }
                            // From now on wasNotFound returns true for this name.
                            markNotFound(AudioCacheService.this, filename);
                            if (sharedMaps != null) {
                                // Free resources.
                                sharedMaps.remove(filename);
                            }
                        } else {
                            newCache = false;
                        }
                    } else {
                        // There is no action if we're trying to load the
                        // current cache (because it's already loaded).
                        newCache = false;
                    }
                    if (newCache) {
                        // A merge counts as a change, so the merged map is saved at the next save
                        // check.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A non-merging LOADED is adopted for the current file name or the name being
                    // loaded; selectCache then makes it current. LOADED for any other name is
                    // ignored.
                    if (filename.equals(currentFileName) || filename.equals(loadingFileName)) {
                        // Line up all items in the old map on
                        // the new one, in case some might be missing.
                        selectCache(filename, true);
                        // Loading this name satisfies any queued load of it.
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Stamped so the adopted map counts as unsaved until the next finished
                        // save.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after selectCache, because its loadFile call depends on the
                        // name still being recorded as in flight.
                        loadingFileName = "";
                    }
                }
            } else if ("com.garvevik.war.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvevik.war.extra.FILENAME");
                // Only a cancellation of the load in flight is relayed; the same
                // broadcastCancelled is used for cancelled saves.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.garvevik.war.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvevik.war.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.garvevik.war.extra.MERGE_AND_DELETE", false);

                // For a merge, a missing file is only recorded through markNotFound, which returns
                // at once for a null name; no error is broadcast and loadingFileName is left as it
                // is. For a plain load of the name in flight, an error is broadcast and the name
                // is freed.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null &&
                        filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.garvevik.war.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvevik.war.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.garvevik.war.extra.MERGE_AND_DELETE", false);

                // Errors of a merge are ignored.
                if (!mergeAndDelete) {
                    if (filename != null &&
                            filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }


    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles results of AudioCacheSaver for the save in flight; results for other names
            // are ignored. Every outcome frees savingFileName and then starts the queued load, if
            // any, so a queued load starts only after that save has ended.
            final String action = intent.getAction();

            if ("com.garvevik.war.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvevik.war.extra.FILENAME"
                );
                if (filename != null && filename.equals(savingFileName)) {
                    // Mark the last time the cache was saved.
                    // This will tell the cache manager whether there
                    // have been any changes since last save time.
                    lastSaveTime = System.currentTimeMillis();

                    // From here hasChangedSinceSave is false until the next status change, load or
                    // merge, which is what ONLY_IF_CHANGED and saveIfChanged test.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.garvevik.war.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.garvevik.war.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";

                    // If another item is in the queue, then load it now.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // loadFile clears queuedFileName itself when it starts that load; it is
                        // cleared here as well for the case where loadFile dropped the name.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.garvevik.war.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvevik.war.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // If another item is in the queue, then load it now.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.garvevik.war.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvevik.war.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    // If another item is in the queue, then load it now.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * @return true if the cache has changed since the last
     * time it was saved (i.e. time stamp of the last change
     * is larger than the last save time).
     */
    private boolean hasChangedSinceSave() {
        // Both times start at 0, so a new instance reports no change. A change in the same
        // millisecond as the save counts as saved: change 5000 and save 5000 give false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * @param key is the URI of an item in the current cache.
     * @return true if item is pending download.
     */
    boolean isPending(String key) {
        // Safe for both a null set, which stands for no pending keys, and a null key.
        return pendingDownloads != null && key != null
                && pendingDownloads.contains(key);
    }

    /**
     * Broadcasts that a cache file was loaded.
     * @param filename is the name of the file loaded.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.war.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.war.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that loading or saving a cache file was cancelled.
     * @param filename is the name of the file canceled.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.war.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.war.extra.FILENAME",
                filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error without a message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.war.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.war.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error with a message for the given resource.
     */
    void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.war.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike broadcastError, this sends the message in ERROR_MESSAGE and the resource in FILE.
        intent.putExtra("com.garvevik.war.extra.ERROR_MESSAGE",
                errorMessage);
        intent.putExtra("com.garvevik.war.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a download was completed.
     * @param uri is the external resource for
     * which the local path is broadcasted.
     * @param path is the local path where the
     * resource is saved.
     */
    void broadcastDownloaded(String uri, String path) {
        // Uses the same FROM_URI and TO_PATH extra names as the downloader's broadcasts.
        Intent intent = new Intent();
        intent.setAction("com.garvevik.war.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.war.extra.FROM_URI", uri);
        intent.putExtra("com.garvevik.war.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a file was already in the cache, so it
     * does not have to be downloaded again.
     * @param uri is the external resource for
     * which the local path is broadcasted.
     * @param path is the local path where the
     * resource is saved.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        // Carries the same extras as broadcastDownloaded.
        intent.setAction("com.garvevik.war.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.war.extra.FROM_URI", uri);
        intent.putExtra("com.garvevik.war.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a cached file was deleted.
     * @param uri is the external resource for
     * which the local path is broadcasted.
     * @param path is the local path where the
     * resource was saved.
     */
    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        // Sent both for deletes started by deleteFile and for deletes the map reports through
        // mapListener.
        intent.setAction("com.garvevik.war.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.war.extra.FROM_URI", uri);
        intent.putExtra("com.garvevik.war.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

}
