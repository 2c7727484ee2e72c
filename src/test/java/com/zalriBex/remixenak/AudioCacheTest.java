/*
 * Checks the download cache end to end: a local HTTP server serves a track, the test picks entries
 * from the track list's context menu, and AndroidHost runs the intents the app starts, so the
 * cache and audio services act as they would on a device. Each test gets a fresh host in setUp,
 * which clears the services' static state, so a cache registered or saved afterwards is the one
 * the app finds. Some tests drive the cache map and the downloader directly, without the screen.
 */
package com.zalriBex.remixenak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Body of every served track: 40000 zero bytes, so a finished download shows as a cache file
     * of exactly this length.
     */
    private static final byte[] AUDIO = new byte[40000];

    private AndroidHost host;
    private HttpServer server;
    /**
     * Holds the slow server's handler in its send loop; tearDown counts it down so that handler
     * leaves the loop and its thread can end.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() {
        host = new AndroidHost();
        // Every track the media player shadow opens reports a length of 3000 ms and is prepared
        // with no delay, so playback starts as soon as the main thread runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void tearDown() {
        // Released before the server stops, so the slow handler stops writing; stop(0) then closes
        // the server without waiting for exchanges still in progress.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Keeps the server in the field so tearDown stops it; the returned URL carries the port the
     * system picked.
     */
    private String serve(String contentType) throws IOException {
        server = AndroidHost.serve("/song.mp3", contentType, AUDIO);
        return AndroidHost.url(server, "/song.mp3");
    }

    /**
     * Chooses the entry of the group in the context menu of the first row, as a long press and a
     * tap would.
     */
    private static void select(Audio578620 activity, int group) {
        activity.onContextItemSelected(AndroidHost.contextItem(activity, 0, group));
    }

    @Test
    public void downloadAndPlay() throws IOException {
        String uri = serve("audio/mpeg");
        Audio578620 activity = host.launch(new AudioItem(uri, "Song", "", AudioItem.Type.REMOTE_FILE));
        AudioCacheService cache = host.bound(AudioCacheService.class);
        AudioService player = host.bound(AudioService.class);

        // Group 11 must end with the player playing from the cache: the checks below need the
        // cached file at full length and no streaming.
        select(activity, 11);
        host.waitFor("downloaded track playing", player::isPlaying);

        assertTrue(cache.isItemCached(uri));
        assertEquals(AUDIO.length, new File(cache.getItemPath(uri)).length());
        assertFalse("plays the downloaded file", player.isStreaming());
        assertEquals("Song", player.getNowPlayingText());
    }

    @Test
    public void queuedDownloadIsOfferedForDeletionAndDeleted() throws IOException {
        String uri = serve("audio/mpeg");
        Audio578620 activity = host.launch(new AudioItem(uri, "Song", "", AudioItem.Type.REMOTE_FILE));
        AudioCacheService cache = host.bound(AudioCacheService.class);

        // Group 12 must only download; once the track is cached, the menu no longer offers group
        // 11.
        select(activity, 12);
        host.waitFor("downloaded", () -> cache.isItemCached(uri));
        File file = new File(cache.getItemPath(uri));
        assertNull(AndroidHost.contextItem(activity, 0, 11));

        // Group 19 must clear the cached flag and remove the file, leaving the item READY.
        select(activity, 19);
        host.waitFor("deleted", () -> !cache.isItemCached(uri) && !file.exists());
        assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
    }

    @Test
    public void runningDownloadIsCancelled() throws IOException {
        // The server sends a long file slowly, until the test ends
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.mp3", exchange -> {
            // Declares 100 × 40000 = 4,000,000 bytes but sends 100 bytes every 20 ms, about 5000
            // bytes a second, so the transfer would need some 800 s and is still running when the
            // test cancels it.
            exchange.sendResponseHeaders(200, 100 * AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Each wait that times out sends another 100 bytes; the loop ends once tearDown
                // counts the latch down.
                while (!release.await(20, TimeUnit.MILLISECONDS)) {
                    out.write(AUDIO, 0, 100);
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                // The downloader has gone
            }
        });
        server.start();
        String uri = AndroidHost.url(server, "/slow.mp3");
        Audio578620 activity = host.launch(new AudioItem(uri, "Slow", "", AudioItem.Type.REMOTE_FILE));
        AudioCacheService cache = host.bound(AudioCacheService.class);

        select(activity, 12);
        // Cancelling waits until the download is running, so group 13 has to stop a transfer in
        // progress, not a queued one.
        host.waitFor("downloading", () -> cache.getItem(uri).status == CacheItem.Status.DOWNLOADING);
        select(activity, 13);
        host.waitFor("cancelled", () -> cache.getItem(uri).status == CacheItem.Status.CANCELLED);

        assertFalse(cache.isItemCached(uri));
        // CANCELLED leaves nothing cached, and the menu offers group 11 again for this track.
        assertNotNull("a cancelled track can be downloaded again", AndroidHost.contextItem(activity, 0, 11));
    }

    @Test
    public void syncPassMarksVanishedDownload() {
        String uri = "http://127.0.0.1:9/gone.mp3";
        // A map that claims gone.mp3 is downloaded and cached, though no such file is ever
        // written.
        AudioCacheMap saved = new AudioCacheMap(16, null);
        saved.setFilename(uri, "gone.mp3");
        saved.setCached(uri, true);
        saved.setStatus(uri, CacheItem.Status.DOWNLOADED);
        // Registered after setUp's AndroidHost cleared the registry, so the launched screen's
        // service uses this very map; the launch must notice the missing file and set the status
        // to NONE.
        AudioCacheService.registerCache(Audio578620.CACHE_FILENAME, saved);

        host.launch(new AudioItem(uri, "Gone", "", AudioItem.Type.REMOTE_FILE));

        host.waitFor("marked as not downloaded", () -> saved.getStatus(uri) == CacheItem.Status.NONE);
    }

    @Test
    public void downloadRemovedWhileClosedIsSeenAfterRestartAndOfferedAgain() throws IOException {
        String uri = "http://127.0.0.1:9/gone.mp3";
        AudioCacheMap saved = new AudioCacheMap(16, null);
        saved.setFilename(uri, "gone.mp3");
        saved.setCached(uri, true);
        saved.setStatus(uri, CacheItem.Status.DOWNLOADED);
        // Saved to the file the app opens rather than registered, so this time the entry reaches
        // the service only by being loaded at launch.
        saved.save(host.app.getFileStreamPath(Audio578620.CACHE_FILENAME));

        Audio578620 activity = host.launch(new AudioItem(uri, "Gone", "", AudioItem.Type.REMOTE_FILE));
        AudioCacheService cache = host.bound(AudioCacheService.class);

        // hasItem is checked first, so the status is read only once the loaded entry is in the
        // service's cache.
        host.waitFor("loaded and marked as not downloaded", () -> cache.hasItem(uri) &&
                cache.getItem(uri).status == CacheItem.Status.NONE);
        // With the file gone, the menu must drop group 19 and offer group 11 again.
        assertNull(AndroidHost.contextItem(activity, 0, 19));
        assertNotNull(AndroidHost.contextItem(activity, 0, 11));
    }

    @Test
    public void rewindStartsChosenTrackAgain() {
        // The default playlist; its first row's item is the one keyed morning_tone.wav in the
        // cache.
        Audio578620 activity = host.launch();
        AudioCacheService cache = host.bound(AudioCacheService.class);
        AudioService player = host.bound(AudioService.class);
        AndroidHost.row(activity, 0).performClick();
        host.waitFor("playing", player::isPlaying);
        // Both the player and the cache item are put 2000 ms in, so group 18 has to reset each of
        // them.
        player.seekTo(2000);
        cache.setItemValue("morning_tone.wav", 2000);

        select(activity, 18);
        // Only the main thread is run here, no started services, and both values must already be
        // back at 0 (the player within 100 ms).
        host.idle();

        assertEquals(0, player.getCurrentPosition(), 100);
        assertEquals(0, cache.getItem("morning_tone.wav").value);
    }

    @Test
    public void cacheFileIsOpenedOldFileMergedOnceAndSavedForTheNextStart() throws IOException {
        // A cache under the file name Audio578620_cache.dat, holding only old.mp3 with value 42.
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setValue("old.mp3", 42);
        File oldFile = host.app.getFileStreamPath("Audio578620_cache.dat");
        old.save(oldFile);

        // The controller is kept so the screen can later be paused and stopped, which ends its
        // binding.
        ActivityController<Audio578620> first = Robolectric.buildActivity(Audio578620.class).setup();
        // The merge must delete the old file and put old.mp3 with its value into the cache
        // registered under CACHE_FILENAME; the old name must then be marked as not found.
        host.waitFor("merged", () -> !oldFile.exists() &&
                AudioCacheService.getRegisteredCache(Audio578620.CACHE_FILENAME).getItem("old.mp3").value == 42);
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio578620_cache.dat"));

        // The last client goes: the service saves its cache
        first.pause().stop();
        host.waitFor("saved", () -> host.app.getFileStreamPath(Audio578620.CACHE_FILENAME).exists());

        // A new host clears the static registry and service instance, so the next launch can only
        // get old.mp3 back from the saved file.
        AndroidHost next = new AndroidHost();
        next.launch();
        AudioCacheService cache = next.bound(AudioCacheService.class);
        next.waitFor("loaded", () -> cache.getItem("old.mp3").value == 42);
        // currentFile shows the service read CACHE_FILENAME, not the old name.
        assertEquals(Audio578620.CACHE_FILENAME, cache.currentFile);
    }

    @Test
    public void downloadRefusesUnwantedTypesAndReusesCachedFiles() throws IOException {
        // A text/html response must be refused: the item ends in ERROR with nothing cached.
        String page = serve("text/html; charset=utf-8");
        host.launch(new AudioItem(page, "Page", "", AudioItem.Type.REMOTE_FILE));
        AudioCacheService cache = host.bound(AudioCacheService.class);
        cache.queueDownload(page);
        host.waitFor("refused", () -> cache.getItem(page).status == CacheItem.Status.ERROR);
        assertFalse(cache.isItemCached(page));

        // Nothing is served at this URL; the test builds a finished download by hand: an empty
        // file in the cache directory, status DOWNLOADED, its filename and the saved flag.
        String song = "http://127.0.0.1:9/song.mp3";
        File file = new File(cache.getCacheDirectory(), "song.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setItemStateAt(song, 0, CacheItem.Status.DOWNLOADED);
        cache.cache.setFilename(song, "song.mp3");
        cache.setItemSaved(song, true);
        // Drains the intents started so far, so peekNextStartedService below sees only what
        // downloadFile itself starts.
        host.runStartedServices();
        // With the file already there, downloadFile must return true, mark the item READY and
        // start neither a downloader nor a foreground notification.
        assertTrue(cache.downloadFile(song, false, false, null));
        assertEquals(CacheItem.Status.READY, cache.getItem(song).status);
        assertNull("no download is started", shadowOf(host.app).peekNextStartedService());
        assertNull("nor the foreground entered", shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsDownloadsRequestedBeforeIt() throws IOException {
        String uri = serve("audio/mpeg");
        List<String> results = new ArrayList<>();
        // The filter lists the default category too; an intent matches only if the filter has
        // every category the intent carries.
        IntentFilter filter = new IntentFilter("com.zalriBex.remixenak.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.zalriBex.remixenak.FileDownloader.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().replace("com.zalriBex.remixenak.FileDownloader.broadcast.", ""));
            }
        }, filter);
        // The downloader is built on its own, not through AndroidHost, and its methods are called
        // directly on the test thread, so the order of events is fixed.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        String path = new File(host.app.getFilesDir(), "song.mp3").getPath();
        // A cancel stamped 1000 for this URI arrives before either download request.
        downloader.onStartCommand(new Intent("com.zalriBex.remixenak.FileDownloader.action.CANCEL")
                .putExtra("com.zalriBex.remixenak.extra.FROM_URI", uri)
                .putExtra("com.zalriBex.remixenak.extra.TIMESTAMP", 1000L), 0, 1);

        // Request 999 predates the cancel and must end in CANCELLED; 1001 comes after it and must
        // download. Both write to the same path, so the final length shows the later one
        // completed.
        for (long requested : new long[] {999L, 1001L}) {
            downloader.onHandleIntent(new Intent()
                    .putExtra("com.zalriBex.remixenak.extra.FROM_URI", uri)
                    .putExtra("com.zalriBex.remixenak.extra.TO_PATH", path)
                    .putExtra("com.zalriBex.remixenak.extra.TIMESTAMP", requested));
        }
        // Delivers the local broadcasts, which reach receivers through the main looper.
        host.idle();

        assertEquals(List.of("CANCELLED", "DOWNLOADED"), results);
        assertEquals(AUDIO.length, new File(path).length());
    }

    @Test
    public void cacheFileRoundTripAndMerge() throws IOException {
        // Round trip: filename, cached flag, value and status must each survive save and load.
        AudioCacheMap saved = new AudioCacheMap(16, null);
        saved.setFilename("a", "a.mp3");
        saved.setCached("a", true);
        saved.setValueAndStatus("a", 7, CacheItem.Status.DOWNLOADED);
        File file = host.app.getFileStreamPath("cache.dat");
        saved.save(file);

        AudioCacheMap loaded = AudioCacheMap.load(file);
        CacheItem item = loaded.getItem("a");
        assertEquals("a.mp3", item.filename);
        assertTrue(item.cached);
        assertEquals(7, item.value);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);

        // Merge: a QUEUED item with no file gives way to the loaded cached one, while b, absent
        // from the loaded map, keeps its value 3.
        AudioCacheMap active = new AudioCacheMap(16, null);
        active.setStatus("a", CacheItem.Status.QUEUED);
        active.setValue("b", 3);
        active.merge(loaded);
        assertTrue("a downloaded file replaces an item without one", active.isCached("a"));
        assertEquals(3, active.getItem("b").value);
    }

    @Test
    public void mapDropsLeastRecentlyUsedItemWithItsFile() throws IOException {
        List<String> removed = new ArrayList<>();
        // Holds two items; the listener records each removal it is told of, marking those whose
        // file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> removed.add(key + (deleted ? " deleted" : "")));
        File file = new File(map.getDirectory(), "a.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFilename("a", "a.mp3");
        map.setCached("a", true);
        map.setValue("b", 1);
        // Reading a makes b the least recently used: order b, a.
        map.getItem("a");

        // Adding c evicts b, leaving a and c; the list ends with only a's entry, so dropping b
        // reports nothing.
        map.setValue("c", 1);
        assertTrue(map.contains("a"));
        assertFalse("b was used least recently", map.contains("b"));

        // Adding d now evicts a, the older of a and c, and its file is deleted with it.
        map.setValue("d", 1);
        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        assertEquals(List.of("a deleted"), removed);
    }
}
