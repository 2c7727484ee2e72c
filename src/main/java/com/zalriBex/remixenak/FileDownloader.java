package com.zalriBex.remixenak;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files over HTTP, one at a time: FROM_URI to TO_PATH. Broadcasts DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 * The action CANCEL stops a queued or running download of FROM_URI that was requested before the
 * cancel's TIMESTAMP; a running one stops at its next chunk.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.zalriBex.remixenak.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.zalriBex.remixenak.extra.";
    private static final String CANCEL_ACTION = "com.zalriBex.remixenak.FileDownloader.action.CANCEL";

    /** Latest cancel time of each URI; downloads of it requested until then are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Cancels are recorded at once, on the main thread, while downloads wait their turn on the
     * worker thread; onHandleIntent ignores the queued cancel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL_ACTION.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String path = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L);
        if (isCancelled(uri, timestamp)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        File target = new File(path);
        if (target.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        File partial = new File(path + ".part");
        try {
            download(intent, uri, timestamp, partial);
            if (isCancelled(uri, timestamp)) {
                throw new IOException("cancelled");
            }
            if (!partial.renameTo(target)) {
                throw new IOException("Unable to save " + target.getPath());
            }
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException e) {
            partial.delete();
            if (isCancelled(uri, timestamp)) {
                broadcast("CANCELLED", intent, null);
            } else {
                broadcast("ERROR", intent, e.getMessage());
            }
        }
    }

    /**
     * Fetches the URI into the file, with the request's Accept header, and broadcasts the progress.
     * A cancel of the download stops it before the next chunk.
     * @throws IOException if the server answers with an error or with a refused MIME type.
     */
    private void download(Intent intent, String uri, long timestamp, File partial) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + uri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && refused != null) {
                String mimeType = contentType.split(";")[0].trim();
                for (String type : refused) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Refused MIME type " + mimeType + " " + uri);
                    }
                }
            }
            long total = connection.getContentLength();
            partial.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                long progress = 0;
                long lastReport = 0;
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(uri, timestamp); ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        Intent broadcast = createBroadcast("PROGRESS", intent);
                        broadcast.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress);
                        broadcast.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private Intent createBroadcast(String name, Intent request) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            broadcast.putExtra(EXTRA_PREFIX + extra, request.getStringExtra(EXTRA_PREFIX + extra));
        }
        return broadcast;
    }

    /** Broadcasts a result; DOWNLOADED passes AUTOPLAY and AUTOPLAY_INTENT on. */
    private void broadcast(String name, Intent request, String errorMessage) {
        Intent broadcast = createBroadcast(name, request);
        if ("DOWNLOADED".equals(name)) {
            broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY", request.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT",
                    (Parcelable) request.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        }
        if (errorMessage != null) {
            broadcast.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
