package com.zalriBex.remixenak;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads an audio cache file from the app's files and registers its map with
 * {@link AudioCacheService} under the file's name. Answers LOADED, FILE_NOT_FOUND or ERROR, each
 * with the FILENAME and MERGE_AND_DELETE extras of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.zalriBex.remixenak.AudioCacheLoader.broadcast.";
    private static final String FILENAME_EXTRA = "com.zalriBex.remixenak.extra.FILENAME";
    private static final String MERGE_AND_DELETE_EXTRA = "com.zalriBex.remixenak.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        File file = getFileStreamPath(filename);
        String result;
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, filename);
        broadcast.putExtra(MERGE_AND_DELETE_EXTRA, intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
