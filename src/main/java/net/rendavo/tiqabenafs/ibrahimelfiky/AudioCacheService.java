package net.rendavo.tiqabenafs.ibrahimelfiky;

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
import android.os.Environment;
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
 * <p>An helper class that uses an instance of {@link AudioCacheMap} to initiate and manage downloads
 * of files to a local cached copy of their contents and manages the loading of these files.</p>
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Default capacity passed to new {@link AudioCacheMap} instances.
     */
    static int defaultCacheSize() {
        // Every map this service creates uses this capacity: the field initializer, onCreate and
        // activateCache.
        return 1024;
    }

    LocalBroadcastManager localBroadcastManager;

    /**
     * An empty name means the current cache has no file yet. setCurrentFilename then merges it
     * into the next cache.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, or "" when there is none.
     */
    private String saverFilename;
    /**
     * Name of the load in flight, or "" when there is none.
     */
    private String loaderFilename;
    private String pendingFilename = ""; // Used to store the saver's next loader
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener statusListener;
    /**
     * finishPending decrements this; the foreground is dropped only when it falls back to zero.
     */
    private int foregroundCount; // How many concurrent tasks have run startForeground

    /**
     * Updated when an item's status changes or a cache is loaded. Compared to
     * {@link #lastSaveTime} to check if we have pending changes not saved yet.
     */
    private long lastChangeTime;
    /**
     * Updated when the saver reports a completed save. Compared to {@link #lastChangeTime}
     * to check if we have pending changes not saved yet.
     */
    private long lastSaveTime;

    /**
     * Source URIs whose downloads are still pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Lazily created builder for the download progress notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * This is set in onCreate and used to update the foreground notification's progress.
     */
    private NotificationManager notificationManager;

    /** Callback to be passed to {@link AudioCacheMap#deleteListener} */
    private AudioCacheMap.FileDeleteListener deleteCallback = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            // A successful deletion is broadcast as ACTION_DELETED; a failure is broadcast as an
            // error naming the path.
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This map exists from construction, but its status listener is attached only in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * This registry is static, so it is shared by every service instance and survives onDestroy.
     * Keys are cache filenames. registerCache creates it lazily as a concurrent map.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /** Callback to be passed to {@link AudioCacheMap#statusListener}. */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // Any status change makes the cache dirty. It stays dirty until a matching SAVER_SAVED
            // sets lastSaveTime later than this.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(ACTION_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);
            // The external listener is optional and is told after the broadcast.
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);
        AudioCacheMap.directory = getExternalFilesDir(Environment.DIRECTORY_PODCASTS);

        // Create the notification channel
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. On older versions the builder
        // ignores CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing or AudioCacheMap.EMPTY cache is replaced, so the accessors always have a map
        // to delegate to.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }

        // The listener is attached before any receiver is registered, so every status change from
        // then on updates lastChangeTime.
        currentCache.statusListener = statusCallback;

        // Register file downloader receiver
        if (downloaderReceiver == null) {
            // Each receiver is registered once. onDestroy unregisters it and sets it back to null,
            // keeping the two paired.
            IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            filter.addAction(DOWNLOADER_DOWNLOADING);
            filter.addAction(DOWNLOADER_PROGRESS);
            filter.addAction(DOWNLOADER_CANCELLED);
            filter.addAction(DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Register audio saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // An empty name means no save is in flight, so the first startSaver call isn't
                // dropped.
                saverFilename = "";
            }
        }
        // Register audio loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_LOADED);
            filter.addAction(LOADER_FILE_NOT_FOUND);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFilename = "";
            }
        }
        // Register the audio cache updater receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_SAVED);
            filter.addAction(UPDATER_CANCELLED);
            filter.addAction(UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before saveIfChanged runs, so a save started here is never
        // acknowledged to this instance and lastSaveTime stays as it is.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing saverFilename here lets the saveIfChanged below start even if an earlier
            // save for the same file never reported back.
            saverFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before currentCache is set to null, because startSaver skips a null cache.
        // It also does nothing while currentFilename is empty.
        saveIfChanged();
        if (currentCache != null) {
            // The map can outlive this service in the static audioCaches registry. Detaching the
            // listeners keeps it from calling back into a destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes later binds go through onRebind.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system never redelivers a null intent. Both the intent and its
        // action are expected to be present.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Only starts the service
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty name falls back to currentFilename. If both are empty, startSave
            // ignores the request.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename
                    .length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without the flag every request saves; with it, only unsaved changes are saved.
            if (!onlyIfChanged || hasPendingChanges()) {
                startSave(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename
                    .length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadFile(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Not handled
        } else if (action.equals(ACTION_DELETE)) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(from);
        }
        // The service isn't recreated after being killed; only explicit start requests restart it.
        return Service.START_NOT_STICKY;
    }

    /**
     * Saves the given service's cache if it changed, or asks the service to do so through an
     * {@link #ACTION_SAVE_CACHE} intent.
     */
    static void saveCache(Context context, AudioCacheService service) {
        // A live instance saves directly. Otherwise ACTION_SAVE_CACHE is sent with only-if-changed
        // set, which starts the service if needed.
        if (service != null) {
            service.saveIfChanged();
        } else {
            // The application context is used so the intent doesn't hold on to the caller.
            Intent intent = new Intent(ACTION_SAVE_CACHE, null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * Links an audio cache map to a Filename to allow reusing instances.
     *
     * @param filename The Filename
     * @param cache    The instance to keep, or {@code null} to forget the instance linked to the
     *                 filename.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (cache != null) {
                    audioCaches.put(filename, cache);
                } else {
                    audioCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Merges the current cache into the instance registered for a given filename and makes that
     * instance the current cache. The file is then deleted, marked as not found and its
     * instance is forgotten.
     *
     * @param filename The name of the loaded cache file.
     * @return true if an instance was registered for the filename, false otherwise.
     */
    static boolean mergeCacheFile(AudioCacheService service, String filename) {
        // The service must be non-null. The current file is skipped, because merging it would
        // delete the file of the live cache.
        if (filename != null && filename.length() > 0 && !filename.equals(service.currentFilename)) {
            AudioCacheMap existing = findCache(filename);
            if (existing != null) {
                if (existing != null) {
                    // Listeners are rewired to this service before the instance becomes current.
                    existing.deleteListener = service.deleteCallback;
                    existing.statusListener = service.statusCallback;
                    // Items of the current cache are merged into the loaded instance so they
                    // aren't lost. This is skipped when both are the same instance, so a map never
                    // merges into itself.
                    if (existing != service.currentCache && service.currentCache != null) {
                        existing.mergeFrom(service.currentCache);
                    }
                    service.currentCache = existing;
                    // From here on, the merged instance also stands for the current file.
                    registerCache(service.currentFilename, service.currentCache);
                }
                // This resolves the name inside the app's private files directory.
                File file = service.getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                // delete the merged cache file
                if (file.exists()) {
                    // The file is deleted asynchronously, and the callback ignores the result.
                    new FileDeleteTask(new CacheFileDeleteCallback(service, path)).execute(path);
                }
                // mark the file as not found in saved preferences
                markNotFound(service, filename);
                // forget the merged instance
                if (filename != null && filename.length() > 0) {
                    if (audioCaches != null) {
                        // Only the entry for the merged file is removed. The same instance stays
                        // registered under currentFilename.
                        audioCaches.remove(filename);
                    }
                }
                // On true, the loader receiver marks the cache as changed and broadcasts
                // ACTION_LOADED.
                return true;
            }
        }
        return false;
    }

    /**
     * Marks a cache file as not found inside saved preferences, so {@link #loadCache(String)}
     * doesn't try to load it again.
     */
    private static void markNotFound(Context context, String filename) {
        // The key is KeyNotFoundPrefix followed by the filename; for "x.cache" it is
        // "notfound_x.cache". Empty or null names are ignored.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(KeyNotFoundPrefix + filename, true);
                    // apply writes to disk in the background, but later reads in this process
                    // already see the value.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Accessors delegate to currentCache. When it is null, as after onDestroy, they return neutral
     * values: an empty item, -1, false, "" or NONE.
     */
    public final CacheItem getItem(String from) {
        if (currentCache != null) {
            return currentCache.getItem(from);
        }
        return CacheItem.empty();
    }

    @Override
    public final int getProgress(String from) {
        if (currentCache != null) {
            return currentCache.getProgress(from);
        }
        // -1 means there is no cache to ask.
        return -1;
    }

    public final void setProgress(String from,
                                   int progress) {
        if (currentCache != null) {
            currentCache.setProgress(from, progress);
        }
    }

    /**
     * Alias for {@link AudioCacheMap#setProgressAndStatus(String, int, CacheItem.CacheStatus)}.
     */
    public final void setProgressWithStatus(String from, int progress,
                                            CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(from, progress, status);
        }
    }

    public final boolean isInCache(String from) {
        if (currentCache != null) {
            return currentCache.contains(from);
        }
        return false;
    }

    public final boolean isDownloaded(String from) {
        if (currentCache != null) {
            return currentCache.isDownloaded(from);
        }
        return false;
    }

    public final String getFilePath(String from) {
        if (currentCache != null) {
            return currentCache.getPath(from);
        }
        return "";
    }

    public final String getFileName(String from) {
        if (currentCache != null) {
            return currentCache.getFileName(from);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Path of a file with the given name inside the cache directory.
     */
    public final String getLocalPath(String filename) {
        return new File(getCacheDirectory(), filename).getPath();
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String from) {
        if (currentCache != null) {
            return currentCache.getStatus(from);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Alias for {@link AudioCacheMap#setStatus(String, CacheItem.CacheStatus)}.
     */
    public final void setStatus(String from, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(from, status);
        }
    }

    /**
     * Alias for {@link AudioCacheMap#setDownloaded(String, boolean)}.
     */
    public final void setAvailable(String from, boolean available) {
        if (currentCache != null) {
            currentCache.setDownloaded(from, available);
        }
    }

    /**
     * Calls {@link #downloadFile(String, boolean, boolean, PendingIntent) downloadFile},
     * passing {@code false} for overwrite and no autoplay intent.
     */
    public final boolean download(String from, boolean autoplay) {
        return downloadFile(from, false, autoplay, null);
    }

    /**
     * Downloads an audio file if not already in cache.
     *
     * @param from           The source URI to download the audio file from.
     * @param overwrite      When {@code true}, it downloads the file to the cache even if it is already
     *                       cached.
     * @param autoplay       When {@code true}, the autoplayIntent is sent once the download ends.
     * @param autoplayIntent The intent to {@link PendingIntent#send() send} when the download ends.
     * @return Returns {@code false} if nothing could be done, like due to missing parameters or lack of
     * a network connection, {@code true} if the file is already cached or its download is pending
     * or has been queued.
     */
    public final boolean downloadFile(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A download already pending returns at once. It does not take a second foreground slot or
        // start a second download.
        if (isPending(from)) {
            return true;
        }
        if (currentCache == null) {
            return false;
        }
        if (from == null || from.length() == 0) {
            return false;
        }
        String toPath;
        // The cached copy is reused only if overwrite is off, the item is marked downloaded and
        // the file still exists. If the file is gone, the download runs again.
        if (!overwrite && currentCache.isDownloaded(from)) {
            toPath = currentCache.getPath(from);
            File file = new File(toPath);
            if (file.exists()) {
                currentCache.setStatus(from, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(from, toPath);
                return true;
            }
        }
        // Without a connection the item's status is left unchanged.
        if (!ConnectivityChecker.canDownload()) {
            return false;
        }
        // The item is QUEUED before the downloader starts. cancelDownload acts only on QUEUED or
        // DOWNLOADING items.
        currentCache.setStatus(from, CacheItem.CacheStatus.QUEUED);
        // create all needed folders
        File fileDir = new File(currentCache.getDirectory());
        // The result is ignored; mkdirs also returns false when the directory already exists.
        fileDir.mkdirs();
        // A new path is created even when overwriting. It is stored with setPath before being read
        // back into the intent.
        toPath = currentCache.createPath(from);
        currentCache.setPath(from, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, currentCache.getPath(from));
        intent.putExtra(EXTRA_ACCEPT_HEADER, AcceptMusic);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // This tags the download with the cache file active now. The receiver compares the tag
        // with currentFilename when results arrive.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        // The downloader is always told not to overwrite. The overwrite flag only decides above
        // whether the cached copy is reused.
        intent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add(MimeTextHtml);
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
        // Each download started adds one to foregroundCount. finishPending takes it back when the
        // download ends.
        startForegroundWith(getNotificationBuilder().setContentText("").build());
        startService(intent);
        // The key is marked pending only after the downloader has been asked to start.
        addPending(from);
        return true;
    }

    public final void cancelDownload(String from) {
        if (currentCache == null) {
            return;
        }
        if (from == null || from.length() == 0) {
            return;
        }
        CacheItem.CacheStatus status = currentCache.getStatus(from);
        // Other statuses are left alone. The outcome arrives later as DOWNLOADER_CANCELLED.
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, from);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            startService(intent);
        }
    }

    /**
     * Deletes the cache file associated with the item that was downloaded from
     * {@code fromUri}. If missing, it just changes status.
     * Upon a successful deletion, it broadcasts {@link #ACTION_DELETED}, otherwise an error.
     *
     * @param from The URI that was downloaded from, unchanged.
     * @return Returns:<br>
     * {@code false} if can't run the job,
     * {@code true} if running the job.
     */
    public final boolean deleteCachedFile(final String from) {
        if (currentCache == null) {
            return false;
        }
        if (from == null || from.length() == 0) {
            return false;
        }
        if (!ConnectivityChecker.isStorageReady()) {
            return false;
        }
        // An item not marked downloaded has nothing to delete.
        if (!currentCache.isDownloaded(from)) {
            return false;
        }
        final String path = currentCache.getPath(from);
        // An empty path reports success without touching the item's status.
        if (path == null || path.length() == 0) {
            return true;
        }
        if (new File(path).exists()) {
            // Flags change and ACTION_DELETED is broadcast only after FileDeleteTask reports
            // success.
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    if (success) {
                        currentCache.setDownloaded(from, false);
                        currentCache.setStatus(from, CacheItem.CacheStatus.READY);
                        broadcastDeleted(from, path);
                    } else {
                        broadcastErrorFor(from, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
        } else {
            // The file is already gone, so only the flags are updated. No ACTION_DELETED is
            // broadcast.
            currentCache.setDownloaded(from, false);
            currentCache.setStatus(from, CacheItem.CacheStatus.READY);
        }
        return true;
    }


    /**
     * Switches to the cache of the given filename, saving the current one first.
     */
    public final void setCurrentFilename(String filename) {
        // filename must be non-null. An empty name is ignored, and so is the name already current.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // When a named cache is current, it is registered and saved under its own name
                // before switching. Its items are not merged into the new cache.
                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCache(currentFilename, currentCache);
                    startSave(currentFilename);
                    activateCache(filename, false);
                    return;
                } else {
                    // With no name yet, the unnamed cache's items are merged into the instance
                    // already registered for the new name, if there is one.
                    activateCache(filename, true);
                    return;
                }
            }
            // With no current cache there is nothing to save or merge.
            activateCache(filename, false);
        }
    }

    public final void loadCache(String filename) {
        // Files marked not found are skipped, and so is the current file. The loader runs in
        // merge-and-delete mode, so its result goes through mergeCacheFile.
        if (filename.length() > 0) {
            // load only if the cache file isn't marked as not found and isn't the current one
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(KeyNotFoundPrefix + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * @param filename The filename associated with this audio cache map.
     * @param mergeCurrent True to merge the current cache into this filename's existing
     *                     AudioCacheMap, if there is one.
     */
    private void activateCache(String filename, boolean mergeCurrent) {
        // When no instance is registered for the name, a fresh empty map replaces currentCache and
        // is filled from the file. In that case nothing is merged, whatever mergeCurrent is.
        boolean startLoading = false;
        AudioCacheMap existing = findCache(filename);
        if (existing == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusCallback;
            registerCache(filename, currentCache);
            startLoading = true;
        } else {
            existing.deleteListener = deleteCallback;
            existing.statusListener = statusCallback;
            if (mergeCurrent && currentCache != null && existing != currentCache) {
                existing.mergeFrom(currentCache);
            }
            currentCache = existing;
        }
        // currentFilename is set before the loader starts, so its LOADER_LOADED reply matches
        // currentFilename in the receiver.
        currentFilename = filename;
        if (startLoading) {
            startLoader(filename);
        }
    }

    /**
     * @return Returns the AudioCacheMap registered for a filename, or {@code null}.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches != null) {
                return audioCaches.get(filename);
            }
        }
        return null;
    }

    /**
     * Checks if there are any changes to the {@link #currentCache}'s items
     * and should it be saved, proceeds to save its contents to a file.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            // startSaver skips this when currentFilename is empty or a save for it is already in
            // flight.
            startSaver(currentFilename, currentCache);
        }
    }

    private void addPending(String from) {
        if (pendingDownloads == null) {
            // The set is created on first use, and removePending drops it again once it is empty.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(from);
    }

    private void startForegroundWith(Notification notif) {
        foregroundCount++;
        // This uses the same id as the progress notifications, so notify updates the foreground
        // notification in place.
        startForeground(R.id.audio_download_notification, notif);
    }

    /**
     * Starts the {@link AudioCacheSaver} service to save the current
     * {@link AudioCacheMap AudioCacheMap} under the given filename.
     */
    private void startSave(String saveFilename) {
        startSaver(saveFilename, currentCache);
    }

    /**
     * Starts the {@link AudioCacheSaver AudioCacheSaver}  service to save the contents of an
     * {@link AudioCacheMap AudioCacheMap}.
     * <p>Doesn't save if the filename is null or empty or not different from
     * {@link #saverFilename}, or if the cache is null.</p>
     *
     * @param filename The filename associated with the {@link AudioCacheMap} that will be saved.
     * @param cache    The {@link AudioCacheMap AudioCacheMap} instance to save.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                // Only one save per filename can be in flight. A repeat request is dropped until
                // the saver receiver clears saverFilename on saved, cancelled or error.
                if (!filename.equals(saverFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The intent carries only the filename, so the map is registered under that
                    // name first, where findCache can reach it.
                    registerCache(filename, cache);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    saverFilename = filename;
                    // On API 26 and later, starting a service from the background needs
                    // startForegroundService, and the started service must then call
                    // startForeground promptly.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Starts the {@link AudioCacheLoader AudioCacheLoader} service to set contents
     * to an {@link AudioCacheMap AudioCacheMap} object.<p>
     * Clears {@link #pendingFilename} when it names the same file.</p>
     * <p>Doesn't load if the filename is null or empty or not different from
     * {@link #loaderFilename}.</p>
     *
     * @param filename The filename associated with the {@link AudioCacheMap} that will be loaded.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            // A repeat load of the file already loading is dropped. loaderFilename is cleared when
            // the load completes, is cancelled or fails.
            if (!filename.equals(loaderFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loaderFilename = filename;
                startService(intent);
                // Once the loader starts, the waiting load is no longer pending.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Broadcasts {@link #ACTION_ALREADY_IN_CACHE}. Should be called only after confirming the file
     * is already downloaded and ready to use
     * (like from {@link #downloadFile(String, boolean, boolean, PendingIntent)}).
     *
     * @param from   The source URI the file was downloaded from.
     * @param toPath The local path of the cached file.
     */
    private void broadcastAlreadyInCache(String from, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts {@link #ACTION_DELETED}. Should be called only after confirming the file
     * was deleted.
     *
     * @param from   The source URI the file was downloaded from.
     * @param toPath The local path of the deleted file.
     */
    final void broadcastDeleted(String from, String toPath) {
        Intent deleteFinishedIntent = new Intent();
        deleteFinishedIntent.setAction(ACTION_DELETED);
        deleteFinishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deleteFinishedIntent.putExtra(EXTRA_FROM_URI, from);
        deleteFinishedIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(deleteFinishedIntent);
    }

    /**
     * Broadcasts {@link #ACTION_DOWNLOADED}.
     *
     * @param from   The source URI the file was downloaded from.
     * @param toPath The local path of the downloaded file.
     */
    final void broadcastDownloaded(String from, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts {@link #ACTION_CANCELLED}.
     *
     * @param filename The associated filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts {@link #ACTION_ERROR}.
     */
    final void broadcastErrorFor(String from, String error) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(EXTRA_FROM_URI, from);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts {@link #ACTION_ERROR}.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts {@link #ACTION_LOADED}.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasPendingChanges() {
        // The comparison is strict: equal times count as saved. Both times start at 0, so a new
        // instance has nothing pending.
        return lastChangeTime > lastSaveTime;
    }

    final boolean isPending(String from) {
        // Both a null set and a null key count as not pending.
        return (pendingDownloads != null && from != null && pendingDownloads.contains(from));
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is built once and reused. setOnlyAlertOnce keeps repeated progress updates
        // from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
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

    static void removePending(AudioCacheService service, String from) {
        // The set is dropped once empty, so isPending falls back to its null check.
        if (service.pendingDownloads != null) {
            service.pendingDownloads.remove(from);
            if (service.pendingDownloads.isEmpty()) {
                service.pendingDownloads = null;
            }
        }
    }

    static void finishPending(AudioCacheService service) {
        // The count is clamped at zero, so extra finishes cannot drive it negative. Only when the
        // last task ends does the service save pending changes and leave the foreground, removing
        // the notification.
        service.foregroundCount--;
        if (service.foregroundCount <= 0) {
            service.foregroundCount = 0;
            service.saveIfChanged();
            service.stopForeground(true);
        }
    }

    /**
     * Returns the part after the last slash (or backslash) of a path, the path itself if it
     * has none, or an empty string for {@code null}.
     */
    static String lastPathSegment(String uri) {
        // Only the last '/' is looked for; '\' is used only when there is no '/'. So "a/b/c.mp3"
        // gives "c.mp3", "a\b.mp3" gives "b.mp3", "a/b\c" gives "b\c" and "dir/" gives "".
        String segment;
        if (uri != null) {
            segment = uri;
            int index = segment.lastIndexOf('/');
            if (index < 0) {
                index = segment.lastIndexOf('\\');
            }
            if (index >= 0) {
                segment = segment.substring(index + 1);
            }
        } else {
            segment = "";
        }
        return segment;
    }

    /**
     * Handles the broadcasts of {@link AudioCacheLoader}.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
                            false)) {
                        // Returns true only when an instance is registered for the loaded file.
                        if (mergeCacheFile(AudioCacheService.this, filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // The instance registered by activateCache is found again. The merge is
                        // skipped when it is already currentCache.
                        activateCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing loaderFilename allows a later load of the same file.
                        loaderFilename = "";
                    }
                }
            } else if (LOADER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    // Only the load this service is waiting for is reported as cancelled.
                    if (filename.equals(loaderFilename)) {
                        broadcastCancelled(filename);
                        loaderFilename = "";
                    }
                }
            } else if (LOADER_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // In a merge load a missing file is only remembered, so loadCache skips it next
                // time. No error is broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
                        false)) {
                    // remember that the file doesn't exist so it isn't loaded again
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loaderFilename)) {
                            broadcastError();
                            loaderFilename = "";
                        }
                    }
                }
            } else if (LOADER_ERROR.equals(action)) {
                final boolean mergeAndDelete = intent
                        .getBooleanExtra(EXTRA_MERGE_AND_DELETE,
                                false);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors during merge-and-delete loads are not reported.
                if (!mergeAndDelete) {
                    if (filename != null) {
                        if (filename.equals(loaderFilename)) {
                            broadcastError();
                            loaderFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the broadcasts of {@link AudioCacheSaver}.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    // Replies for any other filename are ignored. Only the save this service is
                    // waiting for updates lastSaveTime.
                    if (filename.equals(saverFilename)) {
                        lastSaveTime = System.currentTimeMillis();
                        Intent savedIntent = new Intent();
                        savedIntent.setAction(ACTION_SAVED);
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(savedIntent);
                        saverFilename = "";
                        // The save is finished, so a load that was waiting on it can start now.
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            startLoader(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if (SAVER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(saverFilename)) {
                        broadcastCancelled(filename);
                        saverFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            startLoader(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if (SAVER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(saverFilename)) {
                        broadcastError();
                        saverFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            startLoader(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the broadcasts of {@link FileDownloader}.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This is the cache filename recorded when the download was queued. currentFile is
            // false if the service switched files while the download ran.
            String savedFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean currentFile = savedFilename != null && savedFilename.equals(currentFilename);
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    // A result is still applied to the current map when it already holds the key,
                    // even if the download was started under another file.
                    if (currentFile || currentCache.contains(from)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);
                        // This also marks downloads started elsewhere as pending, so their end
                        // releases a foreground slot.
                        addPending(from);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(ACTION_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, from);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (currentFile || currentCache.contains(from)) {
                        boolean decrement;
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setDownloaded(from, true);
                        currentCache.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,
                                false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent
                                    .getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // counts as done.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // A finish is owed only if this download took a foreground slot here: it
                        // was started under the current file or is still pending. That keeps
                        // foregroundCount matched to startForegroundWith calls.
                        if (!currentFile && !isPending(from)) {
                            decrement = false;
                        } else {
                            decrement = true;
                        }
                        // The key is removed before the broadcast, so receivers of
                        // ACTION_DOWNLOADED already see isPending as false.
                        removePending(AudioCacheService.this, from);
                        broadcastDownloaded(from, toPath);
                        if (decrement) {
                            finishPending(AudioCacheService.this);
                        }
                    }
                    // A download that started under another cache file is handed to
                    // AudioCacheUpdater so that file records it. The cache filename, key and path
                    // must all be non-empty.
                    if (!currentFile) {
                        // the download belongs to another cache file: let the updater record it
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (savedFilename != null && !savedFilename.isEmpty() &&
                                from != null && !from.isEmpty() && toPath != null && !toPath
                                .isEmpty()) {
                            Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED,
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, including the autoplay ones, are copied
                                // first. Filename, key and path are then set explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                                    savedFilename);
                            updaterIntent.putExtra(EXTRA_KEY, from);
                            updaterIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updaterIntent);
                        }
                    }
                }
            } else if (DOWNLOADER_PROGRESS.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (currentFile || currentCache.contains(from)) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // To avoid showing unnecessary data in the notification, only show the
                        // filename of the destination path
                        String name;
                        if (toPath != null) {
                            name = lastPathSegment(toPath);
                        } else {
                            name = "";
                        }
                        // Byte counts are cast to int for the bar. For example, a total of 5000000
                        // with 1250000 received shows the bar one quarter full.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // This uses the same id as startForeground, so it replaces the foreground
                        // notification rather than adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if (DOWNLOADER_CANCELLED.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (currentFile || currentCache.contains(from)) {
                        currentCache.setStatus(from, CacheItem.CacheStatus.CANCELLED);
                        // The count is released only when this download holds a foreground slot,
                        // as for DOWNLOADED.
                        if (currentFile || isPending(from)) {
                            removePending(AudioCacheService.this, from);
                            finishPending(AudioCacheService.this);
                        }
                    }
                }
            } else if (DOWNLOADER_ERROR.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (currentFile || currentCache.contains(from)) {
                        currentCache.setStatus(from, CacheItem.CacheStatus.ERROR);
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
                            errorIntent.putExtra(EXTRA_FROM_URI, from);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // The count is released only when this download holds a foreground slot,
                        // as for DOWNLOADED.
                        if (currentFile || isPending(from)) {
                            removePending(AudioCacheService.this, from);
                            finishPending(AudioCacheService.this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the broadcasts of {@link AudioCacheUpdater}.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_SAVED.equals(action)) {
                String from = intent.getStringExtra(EXTRA_KEY);
                if (from != null && from.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,
                            false);
                    // The autoplay intent is sent before ACTION_DOWNLOADED is broadcast.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay intent was cancelled; ignore
                            }
                        }
                    }
                    // The foreground slot is released only for keys still pending here.
                    if (isPending(from)) {
                        removePending(AudioCacheService.this, from);
                        broadcastDownloaded(from, toPath);
                        finishPending(AudioCacheService.this);
                    } else {
                        // The download is reported even when the key wasn't pending in this
                        // service.
                        broadcastDownloaded(from, toPath);
                    }
                }
            } else if (UPDATER_CANCELLED.equals(action)) {
                String from = intent.getStringExtra(EXTRA_KEY);
                if (from != null && from.length() > 0) {
                    if (isPending(from)) {
                        removePending(AudioCacheService.this, from);
                        finishPending(AudioCacheService.this);
                    }
                }
            } else if (UPDATER_ERROR.equals(action)) {
                String from = intent.getStringExtra(EXTRA_KEY);
                if (from != null && from.length() > 0) {
                    if (isPending(from)) {
                        removePending(AudioCacheService.this, from);
                        finishPending(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /** Name of the preferences holding the not found marks. */
    private static final String PREFS_NAME = "AudioCacheService";
    /** Broadcast when an item's status changes; carries {@link #EXTRA_STATUS} and {@link #EXTRA_FILE}. */
    public static final String ACTION_CHANGE = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * The key of the item a broadcast is about.
     */
    private static final String EXTRA_FILE = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.FILE";
    /**
     * Shares the {@link CacheItem.CacheStatus CacheStatus} with the current {@link #EXTRA_FILE File} bound
     * to the {@link #ACTION_CHANGE}.
     */
    private static final String EXTRA_STATUS = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.STATUS";
    /**
     * This only starts the service; onStartCommand does nothing else for it.
     */
    public static final String ACTION_START = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_DELETE = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.DELETE";
    /**
     * Indicates that the cache contents were saved into a file.
     */
    public static final String ACTION_SAVED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.SAVED";
    /**
     * Loading or saving a cache file was cancelled.
     */
    public static final String ACTION_CANCELLED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.CANCELLED";
    /**
     * Something went wrong while downloading, deleting, loading or saving.
     */
    public static final String ACTION_ERROR = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.ERROR";
    /**
     * Indicates that the cache contents were loaded into the cache instance.
     */
    public static final String ACTION_LOADED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.LOADED";
    private static final String ACTION_DOWNLOADING = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_DELETED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.DELETED";
    /**
     * Name of the file a cache is saved to or loaded from.
     */
    public static final String EXTRA_FILENAME = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.FILENAME";
    /**
     * With {@link #ACTION_SAVE_CACHE}, saves only when there are unsaved changes.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.ONLY_IF_CHANGED";
    private static final String ACTION_ALREADY_IN_CACHE = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Downloads the file at {@link #EXTRA_FROM_URI} into the cache.
     */
    public static final String ACTION_DOWNLOAD = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.DOWNLOAD";
    private static final String EXTRA_FROM_URI = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI";
    /**
     * Local path of a cached file.
     */
    private static final String EXTRA_TO_PATH = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.TO_PATH";
    /**
     * For {@link #ACTION_DOWNLOAD} intents, it causes the file to be downloaded again even if it is
     * already cached. Otherwise, if the cached file exists, it broadcasts an
     * {@link #ACTION_ALREADY_IN_CACHE} and quits. It defaults to {@code false}.
     */
    private static final String EXTRA_OVERWRITE = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.OVERWRITE";
    /**
     * onStartCommand accepts this action but takes no action for it.
     */
    public static final String ACTION_SET_ITEM = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.SET_ITEM";
    private static final String EXTRA_ERROR_MESSAGE = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.ERROR_MESSAGE";
    /**
     * Makes the autoplay intent be sent once the download ends.
     */
    private static final String EXTRA_AUTOPLAY = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.AUTOPLAY";
    /**
     * The {@link PendingIntent} sent when an autoplay download ends.
     */
    private static final String EXTRA_AUTOPLAY_INTENT = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ACCEPT_HEADER = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_MERGE_AND_DELETE = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.MERGE_AND_DELETE";
    private static final String EXTRA_KEY = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.KEY";
    private static final String EXTRA_PATH = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.TOTAL_BYTES";
    private static final String DOWNLOADER_ACTION_CANCEL = "net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_DOWNLOADED = "net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = "net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = "net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.ERROR";
    private static final String SAVER_SAVED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_LOADED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheLoader.broadcast.ERROR";
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_SAVED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheUpdater.broadcast.ERROR";
    /**
     * The same id is used for the channel created in onCreate and for the notification builder.
     */
    private static final String CHANNEL_ID = "audio_cache";
    /**
     * Prefix of the preference keys that mark cache files as not found.
     */
    private static final String KeyNotFoundPrefix = "notfound_";
    /**
     * Accept header sent with audio downloads.
     */
    private static final String AcceptMusic = "audio/*";
    /**
     * MIME type rejected by audio downloads.
     */
    private static final String MimeTextHtml = "text/html";
}
