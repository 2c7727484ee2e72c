package com.zalriBex.remixenak;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to shared
 * storage, adds it to the media store as that kind of sound and sets it as the default. Answers
 * with the local broadcast RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.zalriBex.remixenak.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            Uri sound = addToMediaStore(copyToSharedStorage(item, folder, type), item, type);
            if (sound != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // Missing tracks, full storage and refused media store entries all end as ERROR.
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** @return The track's bytes: its asset, its downloaded file, or its remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open((folder != null) && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        String cachedPath = AudioService.getCachedPath(item);
        return cachedPath != null ? new FileInputStream(cachedPath) : new URL(item.uri).openStream();
    }

    /** Copies the track to the shared folder of its kind of sound. */
    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                        Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        String name = AudioCacheService.getItemNameFromPath(item.uri.replaceAll("[?#].*$", ""));
        String extension = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : "";
        File file = new File(dir, item.title.replaceAll("[^A-Za-z0-9 ._-]", "_") + extension);
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /** @return The media store entry of the file, as a sound of the type, replacing an older one. */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        return getContentResolver().insert(contentUri, values);
    }
}
