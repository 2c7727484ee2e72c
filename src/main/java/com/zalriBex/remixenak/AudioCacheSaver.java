package com.zalriBex.remixenak;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under a file name to that file in the app's files.
 * Started as a foreground service; answers SAVED or ERROR with the FILENAME extra.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.zalriBex.remixenak.AudioCacheSaver.broadcast.";
    private static final String FILENAME_EXTRA = "com.zalriBex.remixenak.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** @return The notification that the cache's file services show while they run. */
    static Notification createNotification(Context context) {
        // The channel is the one that AudioCacheService creates for its downloads.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_notification))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
