package com.zalriBex.remixenak;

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

public class AudioCacheService extends Service implements CacheServiceApi {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    private static final int DEFAULT_MAX_SIZE               = 1024;
    /**
     * The same id is used for startForeground and for the progress updates, so each progress
     * notification replaces the foreground one.
     */
    private static final int DOWNLOADING_NOTIFICATION_ID    = R.id.audio_download_notification;

    /**
     * Must match the channel created in onCreate and the one given to the builder.
     */
    private static final String NOTIFICATION_CHANNEL_ID     = "audio_cache";

    private static final String MEDIA_CACHE_MAP_PREFS       = "AudioCacheService";
    /**
     * The preference key is this prefix plus the cache filename, for example "notfound_a.cache".
     */
    private static final String KEY_NOTFOUND                = "notfound_";

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Statics
    /**
     * Registry of cache maps, keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    /**
     * Returns the default cache size.
     * @return Default cache size.
     */
    static int getDefaultCacheSize() { return DEFAULT_MAX_SIZE; }

    /**
     * Puts a {@link AudioCacheMap} into the registry, replacing it if an entry
     * already exists. If the specified map is null, the registry entry for the
     * specified key, if it exists, is removed.
     * @param key Key of the item to be placed into the registry
     * @param cacheMap Map to be placed into the registry or null
     */
    public static void registerCache(String key, AudioCacheMap cacheMap) {
        // A null or empty key leaves the registry untouched.
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                // We use a ConcurrentHashMap because there can be multiple
                // threads accessing this registry at once.
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheRegistry != null) {
                if (cacheMap != null) {
                    // Replaces any map already registered under this key.
                    cacheRegistry.put(key, cacheMap);
                } else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Returns the {@link AudioCacheMap} registered for the specified filename.
     * @param filename Cache filename
     * @return The registered cache map for this file or null if not found.
     */
    public static AudioCacheMap getRegisteredCache(String filename) {
        // Null is returned for a null or empty name and before the first registration.
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                // If it exists, use it.
                cache = cacheRegistry.get(filename);
            }
        }
        return cache;
    }

    /**
     * Returns true if this has already been marked as non-existent.
     * @param ctx Context
     * @param filename Filename
     * @return true if this file has already been marked as non-existent.
     */
    static boolean isMarkedNotFound(Context ctx, String filename) {
        boolean notFound = false;
        // filename must not be null here. An empty name reports false without reading preferences.
        if (filename.length() > 0) {
            SharedPreferences prefs =
                    ctx.getSharedPreferences(MEDIA_CACHE_MAP_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                // A file never marked reads as false.
                notFound = prefs.getBoolean(KEY_NOTFOUND + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Flags a file as not found.
     * @param ctx Context
     * @param filename Filename
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    ctx.getSharedPreferences(MEDIA_CACHE_MAP_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putBoolean(KEY_NOTFOUND + filename, true);
                    // apply() writes to disk asynchronously, but the flag is visible to later
                    // reads of these preferences immediately.
                    prefsEdit.apply();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Package members

    // Currently active audio cache
    String currentFile = "";

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private members

    // Broadcast receivers
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    // Notifications
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // Timestamp of last change in ms
    private long lastChangeTime;

    // Timestamp of last save in ms
    private long lastSaveTime;

    // Currently pending audio cache save operation
    private String pendingSaveFile;

    // Cache file to be loaded once the pending save operation has finished
    private String queuedFile = "";

    // Status listener
    private CacheServiceApi.StatusListener statusListener;

    // Audio cache load operation currently in progress
    private String loadingFile;

    // Active audio cache
    AudioCacheMap cache;

    // Number of outstanding foreground download requests
    private int activeDownloads;

    // Set of download keys (URIs) for files currently being downloaded
    private Set<String> pendingDownloads;

    // Broadcast Manager
    LocalBroadcastManager broadcastManager;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private methods

    private void showForegroundNotification(Notification notification) {
        // The counter goes up once for each download started. Only the broadcast receivers
        // decrement it, and they clamp it at zero and leave the foreground when it reaches zero.
        ++activeDownloads;
        startForeground(DOWNLOADING_NOTIFICATION_ID, notification);
    }

    /**
     * Starts saving the specified cache.
     * @param cache Map to be saved
     */
    private void startSave(String filename, AudioCacheMap cache) {
        // A save is skipped only when the same file is already pending. A different file starts
        // another save and overwrites pendingSaveFile, so only the latest save's result broadcast
        // is acted on.
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(pendingSaveFile)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);

                    // Register this map so AudioCacheSaver can find it
                    registerCache(filename, cache);

                    // Tell the Saver what to save
                    saverIntent.putExtra("com.zalriBex.remixenak.extra.FILENAME", filename);

                    // Set before the saver starts so its result broadcast, matched against
                    // pendingSaveFile, is recognised.
                    pendingSaveFile = filename;
                    // On Android O and later, the started service must call startForeground
                    // promptly or the system stops it.
                    ContextCompat.startForegroundService(this, saverIntent);
                }
            }
        }
    }

    /**
     * Saves the currently active {@link AudioCacheMap} to the file {@link #currentFile}
     * if there are unsaved changes.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // startSave ignores an empty name, so with no file selected nothing is saved.
            startSave(currentFile, cache);
        }
    }

    /**
     * Returns true if unsaved changes are pending
     * @return true if unsaved changes are pending
     */
    private boolean hasUnsavedChanges() {
        // Both stamps come from System.currentTimeMillis(). lastSaveTime is stamped when SAVED
        // arrives, not when the save starts, and equal times count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Status listener is called whenever an item that is part of the active cache map
     * changes state. The change time is recorded, a status change broadcast is sent and
     * the registered status listener, if any, is notified.
     */
    private CacheServiceApi.StatusListener cacheStatusListener =
            new StatusListener() {
                @Override
                public void onStatusChanged(String sKey, CacheItem.Status status) {
                    // This time stamp is what hasUnsavedChanges compares against the last save.
                    lastChangeTime = System.currentTimeMillis();

                    // Notify anyone listening that the status has changed
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zalriBex.remixenak.AudioCache.broadcast.STATUS_CHANGE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zalriBex.remixenak.extra.STATUS", status.name());
                    broadcast.putExtra("com.zalriBex.remixenak.extra.FILE", sKey);
                    broadcastManager.sendBroadcast(broadcast);

                    // Notify our listeners that the status has changed
                    if (statusListener != null) {
                        statusListener.onStatusChanged(sKey, status);
                    }
                }
            };

    /*
     * Records a download as pending
     */
    private void addPendingDownload(String sUri) {
        // Created lazily; null means no downloads are pending.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // A set, so repeated adds of the same key keep one entry.
        pendingDownloads.add(sUri);
    }

    /**
     * Extracts the item name from the path name
     * @param fullPath Full path
     * @return Filename with extension minus preceding path. A null path returns an empty string.
     */
    static String getItemNameFromPath(String fullPath) {
        String filename = "";
        if (fullPath != null) {
            int startpos = fullPath.lastIndexOf('/');
            if (startpos < 0) {
                startpos = fullPath.lastIndexOf('\\');
            }
            if (startpos >= 0) {
                filename = fullPath.substring(startpos + 1);
            } else {
                filename = fullPath;
            }
        }
        return filename;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Cache entry removal listener
    private AudioCacheMap.EntryRemovalListener removalListener =
            new AudioCacheMap.EntryRemovalListener() {
                @Override
                public void onEntryRemoved(String key, String strPath, boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(key, strPath);
                    } else {
                        broadcastErrorMessage(key,
                                getString(R.string.unable_to_delete_file, strPath));
                    }
                }
            };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Audio cache loader callback
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Receives and processes events broadcast by the {@link AudioCacheLoader}.
         *
         * @param context AudioCacheLoader's context.
         * @param intent  Event indicator and state data for AudioCacheLoader.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalriBex.remixenak.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.zalriBex.remixenak.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean broadcastStatus = false;
                    // Merge-and-delete load. The active map is merged into the freshly loaded map,
                    // which then becomes the active cache under currentFile. The source file is
                    // deleted, marked not found and dropped from the registry under its own name.
                    if (intent.getBooleanExtra("com.zalriBex.remixenak.extra.MERGE_AND_DELETE", false)) {

                        /*
                         * The loaded cache is merged into the active one and its file is
                         * then deleted.
                         */
                        if (filename != null && filename.length() > 0) {

                            // Don't process the current cache map
                            if (!filename.equals(currentFile)) {

                                // Nothing happens unless a map is registered under this filename.
                                AudioCacheMap loadedCache = getRegisteredCache(filename);
                                if (loadedCache != null) {
                                    if (loadedCache != null) {
                                        // Attach our listeners to the map
                                        loadedCache.removalListener = removalListener;
                                        loadedCache.statusListener = cacheStatusListener;
                                        if (loadedCache != cache && cache != null) {
                                            // Merge cache data
                                            loadedCache.merge(cache);
                                        }
                                        // The loaded map replaces the active one. It is registered
                                        // under currentFile so later lookups of the active file
                                        // find the merged data.
                                        cache = loadedCache;

                                        // Add it to the registry
                                        registerCache(currentFile, cache);
                                    }

                                    // Delete the now-obsolete file
                                    File file = getFileStreamPath(filename);
                                    String strFile = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                                // Nothing to do once the file is cleaned up
                                            }
                                        }).execute(strFile);
                                    }

                                    // Mark the merged file as not found
                                    markNotFound(AudioCacheService.this, filename);

                                    // Remove the loaded cache from the registry
                                    if (filename != null && filename.length() > 0 &&
                                            cacheRegistry != null) {
                                        // Unregistering the source name stops a later
                                        // selectCacheFile of that name from finding the map that
                                        // is now active under currentFile.
                                        cacheRegistry.remove(filename);
                                    }
                                    broadcastStatus = true;
                                }
                            }
                        }
                        // LOADED is only sent and the change time only bumped when a merge
                        // actually happened. Bumping the change time makes the next saveIfChanged
                        // write the merged result.
                        if (broadcastStatus) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFile)) {
                        // Replace our cache with the contents of the file if available
                        selectCacheFile(filename, true);

                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        // Marks the newly active, possibly merged, map as changed so it is written
                        // on the next conditional save.
                        lastChangeTime = System.currentTimeMillis();

                        // Notify anyone who's been waiting for the load result
                        broadcastLoaded(filename);

                        // loadingFile is cleared only after selectCacheFile. If no map is
                        // registered, selectCacheFile calls loadCache, and while loadingFile still
                        // equals this filename that duplicate-load guard suppresses a second load.
                        loadingFile = "";
                    }
                }

            } else if ("com.zalriBex.remixenak.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // The Loader was aborted
                String filename = intent.getStringExtra("com.zalriBex.remixenak.extra.FILENAME");
                // Cancellations for loads other than the tracked one are ignored.
                if (filename != null && filename.equals(loadingFile)) {

                    // Report that the file was not loaded
                    broadcastCancelled(filename);
                    loadingFile = "";
                }

            } else if ("com.zalriBex.remixenak.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.zalriBex.remixenak.extra.FILENAME");
                // Recording a missing merge source lets isMarkedNotFound report it later. Errors
                // and missing files for merge loads raise no broadcast.
                if (intent.getBooleanExtra("com.zalriBex.remixenak.extra.MERGE_AND_DELETE", false)) {

                    // Record that the file to be merged doesn't exist
                    markNotFound(AudioCacheService.this, filename);

                } else if (filename != null && filename.equals(loadingFile)) {

                    // Notify anyone waiting that the load failed
                    broadcastError();
                    loadingFile = "";
                }

            } else if ("com.zalriBex.remixenak.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.zalriBex.remixenak.extra.FILENAME");
                if (!intent.getBooleanExtra("com.zalriBex.remixenak.extra.MERGE_AND_DELETE", false)) {

                    // Something went wrong with the loader
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Audio cache saver callback
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Receives and processes events broadcast by the {@link AudioCacheSaver}.
         *
         * @param context AudioCacheSaver's context.
         * @param intent  Event indicator and state data for AudioCacheSaver.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalriBex.remixenak.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zalriBex.remixenak.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Only the latest pending save's result counts. Results for superseded saves
                    // are ignored here.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zalriBex.remixenak.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zalriBex.remixenak.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    pendingSaveFile = "";

                    // Now load the queued cache
                    if (null != queuedFile && queuedFile.length() > 0) {
                        // SAVED, CANCELLED and ERROR all release a queued load, so a failed or
                        // cancelled save never holds it up. loadCache also clears queuedFile when
                        // it matches.
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.zalriBex.remixenak.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalriBex.remixenak.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {

                    broadcastCancelled(filename);

                    pendingSaveFile = "";

                    // Now load the queued cache
                    if (null != queuedFile && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.zalriBex.remixenak.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalriBex.remixenak.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";

                    // Now load the queued cache
                    if (null != queuedFile && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Audio cache updater callback
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Receives and processes events broadcast by the {@link AudioCacheUpdater}.
         *
         * @param context AudioCacheUpdater's context.
         * @param intent  Event indicator and state data for AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.zalriBex.remixenak.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String strKey = intent.getStringExtra("com.zalriBex.remixenak.extra.KEY");
                if (strKey != null && strKey.length() > 0) {
                    String strPath = intent.getStringExtra("com.zalriBex.remixenak.extra.PATH");

                    // Run the autoplay intent if requested
                    if (intent.getBooleanExtra("com.zalriBex.remixenak.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalriBex.remixenak.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Nothing to do, really. It was canceled.
                            }
                        }
                    }

                    // Only keys this service was waiting for reduce activeDownloads. Others are
                    // just re-broadcast.
                    if (isPendingDownload(strKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(strKey);
                            if (pendingDownloads.isEmpty()) {
                                // pendingDownloads goes back to null once empty. isPendingDownload
                                // treats null as "nothing pending".
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(strKey, strPath);

                        // Leave the foreground once no downloads remain
                        if (--activeDownloads <= 0) {
                            // Clamped because more completions than increments can arrive. The map
                            // is saved before leaving the foreground.
                            activeDownloads = 0;
                            saveIfChanged();

                            // We can stop the service now
                            stopForeground(true);
                        }
                    } else {
                        // Notify only, no bells and whistles
                        broadcastDownloaded(strKey, strPath);
                    }
                }

            } else if ("com.zalriBex.remixenak.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String strKey = intent.getStringExtra("com.zalriBex.remixenak.extra.KEY");
                if (strKey != null && strKey.length() > 0) {
                    if (isPendingDownload(strKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(strKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Leave the foreground once no downloads remain
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            // We can stop the service now
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.zalriBex.remixenak.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String strKey = intent.getStringExtra("com.zalriBex.remixenak.extra.KEY");
                if (strKey != null && strKey.length() > 0) {
                    if (isPendingDownload(strKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(strKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Something went wrong with the updater, so we at least need to clean up
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            // We can stop the service now
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // File download callback
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Receives and processes events broadcast by the {@link FileDownloader}.
         *
         * @param context FileDownloader's context.
         * @param intent  Event indicator and state data for FileDownloader.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Is the file the one assigned to this instance?
            String strFile = intent.getStringExtra("com.zalriBex.remixenak.extra.AUDIO_CACHE_FILENAME");
            // A download belongs to this cache when it was tagged with the current file name.
            // Downloads tagged with an earlier file still reach the branches below if their key is
            // present in the active map, but they only count against activeDownloads when the key
            // is in pendingDownloads.
            boolean isThisAudioCache = strFile != null && strFile.equals(currentFile);

            if ("com.zalriBex.remixenak.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String strKey = intent.getStringExtra("com.zalriBex.remixenak.extra.FROM_URI");
                if (strKey != null && strKey.length() > 0) {
                    // cache is read without a null check in every branch of this receiver. That
                    // relies on onCreate giving cache a value and onDestroy unregistering this
                    // receiver before it sets cache to null.
                    if (isThisAudioCache || cache.contains(strKey)) {
                        String strPath = intent.getStringExtra("com.zalriBex.remixenak.extra.TO_PATH");

                        // Set the status to DOWNLOADING
                        cache.setStatus(strKey, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(strKey);
                        broadcastDownloading(strKey, strPath);
                    }
                }
            }

            if ("com.zalriBex.remixenak.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String strKey = intent.getStringExtra("com.zalriBex.remixenak.extra.FROM_URI");
                if (strKey != null && strKey.length() > 0) {
                    if (isThisAudioCache || cache.contains(strKey)) {

                        String strPath = intent.getStringExtra("com.zalriBex.remixenak.extra.TO_PATH");
                        // The cached flag is set before the status change. The status listener
                        // then stamps lastChangeTime, so the flag is included in the next
                        // conditional save.
                        cache.setCached(strKey, true);
                        cache.setStatus(strKey, CacheItem.Status.DOWNLOADED);

                        // Run the autoplay intent if requested
                        if (intent.getBooleanExtra("com.zalriBex.remixenak.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalriBex.remixenak.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Nothing to do, really. It was canceled.
                                }
                            }
                        }

                        // Only decrement for downloads of the current cache or ones we were waiting for
                        boolean decrementDownloads = false;
                        if (!isThisAudioCache) {
                            // See if we were waiting for this one
                            if (isPendingDownload(strKey)) {
                                decrementDownloads = true;
                            }
                        } else {
                            decrementDownloads = true;
                        }

                        // The pending entry is removed whether or not the counter is decremented.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(strKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(strKey, strPath);

                        if (decrementDownloads) {
                            // Leave the foreground once no downloads remain
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                // We can stop the service now
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whether or not the key is in the active map. A download for
                    // another cache file gets its path recorded in that file through
                    // AudioCacheUpdater, so a completed download is never lost just because the
                    // active file changed meanwhile.
                    if (!isThisAudioCache) {
                        // Send a message to AudioCacheUpdater to set the download path in the
                        // alternate audio cache
                        String strPath = intent.getStringExtra("com.zalriBex.remixenak.extra.TO_PATH");
                        if (strFile != null && strFile.length() > 0 &&
                                strKey != null && strKey.length() > 0 &&
                                strPath != null && strPath.length() > 0) {

                            Intent updaterIntent = new Intent("com.zalriBex.remixenak.AudioCacheUpdater.action.SET_DOWNLOADED");
                            updaterIntent.setClass(getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras, including any AUTOPLAY and
                                // AUTOPLAY_INTENT, are forwarded first. The three putExtra calls
                                // below then override the keys they name.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            // Tell it where it needs to be updated
                            updaterIntent.putExtra("com.zalriBex.remixenak.extra.AUDIO_CACHE_FILENAME", strFile);
                            updaterIntent.putExtra("com.zalriBex.remixenak.extra.KEY", strKey);
                            updaterIntent.putExtra("com.zalriBex.remixenak.extra.PATH", strPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.zalriBex.remixenak.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String strKey = intent.getStringExtra("com.zalriBex.remixenak.extra.FROM_URI");
                if (strKey != null && strKey.length() > 0) {
                    if (isThisAudioCache || cache.contains(strKey)) {
                        // Missing extras default to 0. For example, total 5000000 and progress
                        // 1250000 show a bar a quarter full.
                        long progress = intent.getLongExtra("com.zalriBex.remixenak.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.zalriBex.remixenak.extra.TOTAL_BYTES", 0);
                        String strName = intent.getStringExtra("com.zalriBex.remixenak.extra.TO_PATH");
                        if (strName != null) {
                            // Only the last path segment is shown, for example "/x/y/song.mp3"
                            // becomes "song.mp3".
                            strName = getItemNameFromPath(strName);
                        } else {
                            strName = "";
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(strName)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Shares the foreground notification's id, so this update replaces it
                        // rather than adding a second notification.
                        notificationManager.notify(DOWNLOADING_NOTIFICATION_ID, notification);
                    }
                }
            }

            if ("com.zalriBex.remixenak.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String strKey = intent.getStringExtra("com.zalriBex.remixenak.extra.FROM_URI");
                if (strKey != null && strKey.length() > 0) {
                    if (isThisAudioCache || cache.contains(strKey)) {
                        cache.setStatus(strKey, CacheItem.Status.CANCELLED);

                        // Only decrement for downloads of the current cache or ones we were waiting for
                        boolean decrementDownloads = false;
                        if (!isThisAudioCache) {
                            // See if we were waiting for this one
                            if (isPendingDownload(strKey)) {
                                decrementDownloads = true;
                            }
                        } else {
                            decrementDownloads = true;
                        }

                        if (decrementDownloads) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(strKey);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Leave the foreground once no downloads remain
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                // We can stop the service now
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.zalriBex.remixenak.FileDownloader.broadcast.ERROR".equals(action)) {
                String strKey = intent.getStringExtra("com.zalriBex.remixenak.extra.FROM_URI");
                if (strKey != null && strKey.length() > 0) {
                    if (isThisAudioCache || cache.contains(strKey)) {
                        cache.setStatus(strKey, CacheItem.Status.ERROR);

                        String strInfo = intent.getStringExtra("com.zalriBex.remixenak.extra.ERROR_MESSAGE");
                        if (strInfo != null && strInfo.length() > 0) {
                            Intent errorBroadcast = new Intent();
                            errorBroadcast.setAction("com.zalriBex.remixenak.AudioCache.broadcast.ERROR");
                            errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            errorBroadcast.putExtra("com.zalriBex.remixenak.extra.ERROR_MESSAGE", strInfo);
                            errorBroadcast.putExtra("com.zalriBex.remixenak.extra.FILE", strKey);
                            broadcastManager.sendBroadcast(errorBroadcast);
                        } else {
                            broadcastError();
                        }

                        // Only decrement for downloads of the current cache or ones we were waiting for
                        boolean decrementDownloads = false;
                        if (!isThisAudioCache) {
                            // See if we were waiting for this one
                            if (isPendingDownload(strKey)) {
                                decrementDownloads = true;
                            }
                        } else {
                            decrementDownloads = true;
                        }

                        if (decrementDownloads) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(strKey);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Leave the foreground once no downloads remain
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                // We can stop the service now
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the download notification builder, creating it if necessary.
     * @return NotificationBuilder for this component
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // A single builder is reused. Text or progress set by one caller stays on it until
        // overwritten, so a later build can carry an earlier download's progress bar.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID)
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

    /**
     * Returns true if the specified key is currently being downloaded
     * @param sUri Key/URI to be looked for
     * @return true if this is a pending download
     */
    final boolean isPendingDownload(String sUri) {
        return pendingDownloads != null && sUri != null && pendingDownloads.contains(sUri);
    }

    /**
     * Saves the active cache map to the specified file
     */
    final void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * Loads the media cache file into memory
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            // A repeat request for the file already loading is ignored. loadingFile is cleared
            // again by the loader's LOADED, CANCELLED, FILE_NOT_FOUND and ERROR broadcasts.
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.zalriBex.remixenak.extra.FILENAME", filename);
                // Set before starting the loader so its result broadcasts, matched against
                // loadingFile, are recognised.
                loadingFile = filename;
                startService(intent);

                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Selects a cache file to be active. If merge is true and the cache is already registered,
     * the previously active cache map is merged into it.
     * @param cacheFile Cache to be activated
     */
    final void selectCacheFile(String cacheFile, boolean merge) {
        // An already registered map is reused without reading the file again. Otherwise a new
        // empty map becomes active at once and fills in asynchronously when the loader replies.
        AudioCacheMap loadedCache = getRegisteredCache(cacheFile);
        if (loadedCache == null) {
            // It's not already active, so create a new cache map and load the cache from disk
            cache = new AudioCacheMap(DEFAULT_MAX_SIZE, removalListener);
            cache.statusListener = cacheStatusListener;
            registerCache(cacheFile, cache);
            loadCache(cacheFile);
        } else {
            // Switch to the new cache after merging in the old map if requested
            loadedCache.removalListener = removalListener;
            loadedCache.statusListener = cacheStatusListener;
            // The identity check prevents merging a map into itself.
            if (merge && cache != null && loadedCache != cache) {
                // Merge cache data
                loadedCache.merge(cache);
            }
            cache = loadedCache;
        }
        // currentFile changes in both branches, even while the load started above is still
        // pending.
        currentFile = cacheFile;
    }

    /**
     * Stops listening to the cache map registered under the file name.
     */
    final void closeCache(String cacheFile) {
        AudioCacheMap closedCache = getRegisteredCache(cacheFile);
        if (closedCache != null) {
            closedCache.statusListener = null;
            closedCache.removalListener = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Pass-through methods

    /**
     * Sets the value of an item in the cache.
     */
    public final void setItemValue(String sKey, int value) {
        if (cache != null) {
            cache.setValue(sKey, value);
        }
    }

    /**
     * Sets the value and status of an item in the cache.
     */
    public final void setItemStateAt(String sKey, int value, CacheItem.Status status) {
        if (cache != null) {
            cache.setValueAndStatus(sKey, value, status);
        }
    }

    /**
     * Sets the status of an item in the cache.
     */
    public final void setItemState(String sKey, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(sKey, status);
        }
    }

    /**
     * Sets the cached flag of an item in the cache.
     */
    public final void setItemSaved(String sKey, boolean saved) {
        if (cache != null) {
            cache.setCached(sKey, saved);
        }
    }

    /**
     * Downloads a file without overwrite or autoplay
     * @param strUri Uri of file to download
     */
    public final boolean queueDownload(String strUri) {
        return downloadFile(strUri, false, false, null);
    }

    /**
     * Downloads a file. Unless overwrite is true, an existing cached file is reused. If autoplay
     * is true, the autoplay intent is sent once the file has been downloaded.
     * @param strUri Download key
     * @param overwrite Download again even if the file is cached
     * @param autoplay Autoplay the specified file when it is downloaded
     * @param autoplayIntent Optional Intent to be sent when the file is downloaded
     * @return true if the file is cached, already downloading or the download was started.
     */
    public final boolean downloadFile(String strUri,
                                      boolean overwrite,
                                      boolean autoplay,
                                      PendingIntent autoplayIntent) {
        boolean started = false;

        // A key already pending returns true without touching the counter or the notification.
        if (isPendingDownload(strUri)) {
            // It's started already, so just quit
            started = true;

        } else {
            if (cache != null && strUri != null && strUri.length() > 0) {

                // The cached flag alone is not enough to skip the download; the file must still
                // exist on storage. If it has gone, control falls through to a fresh download.
                if (!overwrite && cache.isCached(strUri)) {
                    // It was previously downloaded... there is no need to request it again
                    String strPath = cache.getPath(strUri);
                    // Status READY is set here without a download, so no completion broadcast
                    // follows and activeDownloads is not counted for this request.
                    if (new File(strPath).exists()) {
                        cache.setStatus(strUri, CacheItem.Status.READY);
                        broadcastAlreadyCached(strUri, strPath);

                        // No download actually started, so notify and show completed
                        started = true;
                    }
                }
                if (!started) {
                    // The assignment is intended: started takes the connectivity result. Offline,
                    // the method returns false and leaves the item's status unchanged.
                    if (started = ConnectivityCheck.isAvailable()) {
                        cache.setStatus(strUri, CacheItem.Status.QUEUED);
                        // The service enters the foreground only for a download that starts.
                        showForegroundNotification(getNotificationBuilder().setContentText("").build());

                        new File(cache.getDirectory()).mkdirs();
                        // The filename must be recorded in the map before getPath is read for
                        // TO_PATH below, or the downloader would be sent the old path.
                        String strFilename = cache.createFilename(strUri);
                        cache.setFilename(strUri, strFilename);
                        Intent downloaderIntent = new Intent(this, FileDownloader.class);
                        downloaderIntent.putExtra("com.zalriBex.remixenak.extra.FROM_URI", strUri);
                        downloaderIntent.putExtra("com.zalriBex.remixenak.extra.TO_PATH", cache.getPath(strUri));
                        downloaderIntent.putExtra("com.zalriBex.remixenak.extra.ACCEPT_HEADER", "audio/*");
                        downloaderIntent.putExtra("com.zalriBex.remixenak.extra.AUTOPLAY", autoplay);
                        // Tags the download with the file that is active now. Completion
                        // broadcasts compare this value with currentFile to decide which cache
                        // owns the result.
                        downloaderIntent.putExtra("com.zalriBex.remixenak.extra.AUDIO_CACHE_FILENAME", currentFile);
                        downloaderIntent.putExtra("com.zalriBex.remixenak.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            downloaderIntent.putExtra("com.zalriBex.remixenak.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }

                        // Never ask the downloader to overwrite
                        downloaderIntent.putExtra("com.zalriBex.remixenak.extra.OVERWRITE", false);

                        // Reject text/html responses
                        ArrayList<String> mimeTypeFilters = new ArrayList<String>();
                        mimeTypeFilters.add("text/html");
                        downloaderIntent.putStringArrayListExtra("com.zalriBex.remixenak.extra.UNACCEPTABLE_MIME_TYPES",
                                mimeTypeFilters);

                        // Start FileDownloader service
                        startService(downloaderIntent);
                        // Added after the service is started. The DOWNLOADING broadcast adds the
                        // same key again, which the set ignores.
                        addPendingDownload(strUri);
                    }
                }
            }

        }
        return started;
    }

    /**
     * Deletes a file associated with the specified key/URI
     * @param strUri Key for the file
     * @return true if the item is cached and its deletion was handled
     */
    public final boolean deleteCachedFile(final String strUri) {
        boolean deleted = false;

        if (cache != null && strUri != null && strUri.length() > 0) {
            // Offline, nothing is deleted and false is returned even for a cached item.
            if (ConnectivityCheck.isAvailable()) {

                if (cache.isCached(strUri)) {

                    final String strPath = cache.getPath(strUri);
                    // Delete now
                    if (strPath != null && strPath.length() > 0) {

                        File file = new File(strPath);
                        if (file.exists()) {

                            // The file needs to be deleted from the storage now
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    // Runs later on completion and uses whatever map cache refers
                                    // to at that time.
                                    if (success) {
                                        // Mark it deleted
                                        cache.setCached(strUri, false);
                                        cache.setStatus(strUri, CacheItem.Status.READY);

                                        broadcastDeleted(strUri, strPath);
                                    } else {
                                        broadcastErrorMessage(strUri,
                                                getString(R.string.unable_to_delete_file, strPath));
                                    }
                                }
                            }).execute(strPath);
                        } else {
                            // The file doesn't exist, so just mark it deleted
                            cache.setCached(strUri, false);
                            // A missing file is just marked uncached, with no DELETED broadcast.
                            cache.setStatus(strUri, CacheItem.Status.READY);
                        }
                    }
                    // True as soon as the item was cached, even if the path was empty or the
                    // asynchronous delete later fails. A failure is reported only through the
                    // error broadcast.
                    deleted = true;
                }
            }
        }
        return deleted;
    }

    /**
     * Returns an item from the cache, or CacheItem.empty() if there is no cache.
     * @param sKey Key to be looked up in cache
     * @return CacheItem
     */
    public final CacheItem getItem(String sKey) {
        if (cache != null) {
            return cache.getItem(sKey);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Returns true if the associated item is in the cache
     * @param sKey Key to be looked up in cache
     * @return true if the item was found, false if not
     */
    public final boolean hasItem(String sKey) {
        if (cache != null) {
            return cache.contains(sKey);
        }
        return false;
    }

    /**
     * Returns true if the associated item is cached on the storage
     * @param sKey Key to be looked up in cache
     * @return true if the item was found.
     */
    public final boolean isItemCached(String sKey) {
        if (cache != null) {
            return cache.isCached(sKey);
        }
        return false;
    }

    /**
     * Returns the full path to the item in the cache.
     * @param sKey Key to be looked up in cache
     * @return path to item in cache, or an empty string if there is no cache
     */
    public final String getItemPath(String sKey) {
        if (cache != null) {
            return cache.getPath(sKey);
        }
        return "";
    }

    /**
     * Returns the file/stream name for the specified item in the cache.
     * @param sKey Key to be looked up in cache
     * @return filename for item in cache, or an empty string if there is no cache
     */
    public final String getItemName(String sKey) {
        if (cache != null) {
            return cache.getName(sKey);
        }
        return "";
    }

    /**
     * Returns the directory where we save our files.
     * @return directory path
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Broadcasters

    /**
     * Sends a LOADED broadcast
     * @param filename Cache file that was loaded
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalriBex.remixenak.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalriBex.remixenak.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a DOWNLOADED broadcast
     * @param sKey Hash
     * @param sPath File path
     */
    final void broadcastDownloaded(String sKey, String sPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zalriBex.remixenak.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalriBex.remixenak.extra.FROM_URI", sKey);
        broadcast.putExtra("com.zalriBex.remixenak.extra.TO_PATH", sPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends a DOWNLOADING broadcast
     * @param sKey Hash
     * @param sPath File path
     */
    final void broadcastDownloading(String sKey, String sPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zalriBex.remixenak.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalriBex.remixenak.extra.FROM_URI", sKey);
        broadcast.putExtra("com.zalriBex.remixenak.extra.TO_PATH", sPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends a DELETED broadcast
     * @param sKey Hash
     * @param sPath File path
     */
    final void broadcastDeleted(String sKey, String sPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zalriBex.remixenak.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalriBex.remixenak.extra.FROM_URI", sKey);
        broadcast.putExtra("com.zalriBex.remixenak.extra.TO_PATH", sPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends an already cached broadcast
     * @param sKey Hash
     * @param sPath File path
     */
    private void broadcastAlreadyCached(String sKey, String sPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalriBex.remixenak.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalriBex.remixenak.extra.FROM_URI", sKey);
        broadcastIntent.putExtra("com.zalriBex.remixenak.extra.TO_PATH", sPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a cancelled status
     * @param strFile File that was being loaded or saved
     */
    final void broadcastCancelled(String strFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalriBex.remixenak.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalriBex.remixenak.extra.FILENAME", strFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts an error status
     */
    final void broadcastError() {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.zalriBex.remixenak.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is present but empty, which tells listeners no file is named.
        errorBroadcast.putExtra("com.zalriBex.remixenak.extra.FILE", "");
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Sends an error status broadcast with the specified message
     * @param sFilename Filename to be reported in broadcast
     * @param sError String associated with the error
     */
    final void broadcastErrorMessage(String sFilename, String sError) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.zalriBex.remixenak.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.zalriBex.remixenak.extra.ERROR_MESSAGE", sError);
        errorBroadcast.putExtra("com.zalriBex.remixenak.extra.FILE", sFilename);
        broadcastManager.sendBroadcast(errorBroadcast);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Overrides

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set first; everything below and every receiver uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        ConnectivityCheck.init(this);

        // Download notification(s) are in a separate channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName,
                            NotificationManager.IMPORTANCE_LOW);
            // On a later create, an existing channel with this id keeps the settings the user
            // changed; only its name can be updated this way.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create a default audio cache to use for now
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_MAX_SIZE, removalListener);
        }
        // The status listener is attached even when a map was already present.
        cache.statusListener = cacheStatusListener;

        // Set up downloader receiver
        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.zalriBex.remixenak.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalriBex.remixenak.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.zalriBex.remixenak.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zalriBex.remixenak.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zalriBex.remixenak.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Set up saver receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.zalriBex.remixenak.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.zalriBex.remixenak.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.zalriBex.remixenak.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A fresh registration starts with no save pending.
                pendingSaveFile = "";
            }
        }

        // Set up loader receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.zalriBex.remixenak.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.zalriBex.remixenak.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.zalriBex.remixenak.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.zalriBex.remixenak.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // A fresh registration starts with no load tracked.
                loadingFile = "";
            }
        }

        // Set up updater receiver
        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.zalriBex.remixenak.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.zalriBex.remixenak.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.zalriBex.remixenak.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Request onRebind when clients bind again
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request must carry an action. START_NOT_STICKY below means the system never
        // restarts this with a null intent.
        String strAction = intent.getAction();
        if (strAction.equals("com.zalriBex.remixenak.AudioCache.action.START")) {
            // Nothing to do here... this action just makes sure this service is instantiated.

        } else if (strAction.equals("com.zalriBex.remixenak.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.zalriBex.remixenak.extra.FILENAME");
            // An empty FILENAME falls back to currentFile. If both are empty, saveCache ignores
            // the request.
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // Skip the save if only changes are to be saved and there are none
            boolean onlyIfChanged = intent.getBooleanExtra("com.zalriBex.remixenak.extra.ONLY_IF_CHANGED",
                    false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always writes.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (strAction.equals("com.zalriBex.remixenak.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra(
                    "com.zalriBex.remixenak.extra.FILENAME");
            // Same fallback as SAVE_CACHE: with both names empty, loadCache does nothing.
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadCache(filename);

        } else if (strAction.equals("com.zalriBex.remixenak.AudioCache.action.SET_ITEM")) {
            // Not handled

        } else if (strAction.equals("com.zalriBex.remixenak.AudioCache.action.DOWNLOAD")) {

            String strUri = intent.getStringExtra("com.zalriBex.remixenak.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zalriBex.remixenak.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zalriBex.remixenak.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.zalriBex.remixenak.extra.AUTOPLAY_INTENT");
            downloadFile(strUri, overwrite, autoplay, autoplayIntent);

        } else if (strAction.equals("com.zalriBex.remixenak.AudioCache.action.DELETE")) {

            String strUri = intent.getStringExtra("com.zalriBex.remixenak.extra.FROM_URI");
            deleteCachedFile(strUri);

        }

        // Return START_NOT_STICKY so this is not restarted if killed
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Teardown order matters. Receivers are unregistered before the cache is flushed and nulled,
     * so no broadcast callback can run against a null cache. It also means the SAVED, CANCELLED or
     * ERROR reply to the save started below is never received by this instance.
     */
    @Override
    public void onDestroy() {

        // Unregister our receivers and clear the pending operations
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Flush the cache if we need to
        saveIfChanged();

        // Detach our listeners from the cache
        if (cache != null) {
            // The map stays in the static registry under its file name after this service goes
            // away, which is how the saver started just above still finds it. Detaching the
            // listeners stops that surviving map from calling back into this destroyed service.
            cache.statusListener = null;
            cache.removalListener = null;
        }
        // After this, every pass-through method takes its no-cache branch: empty strings, false,
        // or CacheItem.empty().
        cache = null;

        // Superclass teardown runs last, after the receivers and the cache have been released.
        super.onDestroy();
    }
}
