/*
 * Handles only the SET_DOWNLOADED action. It takes the cache map registered under the
 * AUDIO_CACHE_FILENAME extra, or loads it from the app's files (an empty map of default size if
 * the file is absent) and registers it. It then marks KEY's item as downloaded and writes the map
 * back to that same file. The result is one local broadcast in the default category.
 */
package com.zalriBex.remixenak;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file other than the active one: the item of KEY
 * gets the file at PATH. Started as a foreground service; answers SAVED with the request's extras
 * (AUTOPLAY and AUTOPLAY_INTENT among them) or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.zalriBex.remixenak.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.zalriBex.remixenak.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground on every start, before the intent is queued for onHandleIntent.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.zalriBex.remixenak.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        Intent broadcast = new Intent(BROADCAST_PREFIX + "SAVED");
        try {
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
            if (cache == null) {
                File file = getFileStreamPath(filename);
                cache = file.exists() ? AudioCacheMap.load(file) :
                        new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // Registering the map lets later updates and AudioCacheSaver use it without
                // reading the file again.
                AudioCacheService.registerCache(filename, cache);
            }
            // File name and cached flag are set before the status, so a status listener told of
            // DOWNLOADED already finds the file's path.
            cache.setFilename(key, AudioCacheService.getItemNameFromPath(path));
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(getFileStreamPath(filename));
            // Copies every extra of the request, AUTOPLAY ones included; the action stays SAVED.
            broadcast.putExtras(intent);
        } catch (IOException e) {
            // A failed load or save replaces the action with ERROR and adds only KEY.
            broadcast.setAction(BROADCAST_PREFIX + "ERROR");
            broadcast.putExtra(EXTRA_PREFIX + "KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
