/*
 * Tests for playlist navigation, shuffle order, saving and loading playlist files, and expansion
 * of podcast feed tracks, run under Robolectric with an AndroidHost helper that launches the
 * screen and binds services. Small playlists are built through Playlist.Builder from synthetic
 * asset tracks. The playlist manager reports each load or save as a status that the tests read
 * back through readStatus, often polling with waitFor. The feed test serves an RSS body from a
 * local HttpServer and swaps the app's track arrays through a Resources shadow so that one track
 * points at that server.
 */
package com.zalriBex.remixenak;

import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Three items, of which the middle one has no enclosure; the expected expanded titles in the
     * feed test keep only the two episodes, so that item is expected to be dropped.
     */
    private static final String FEED = "<rss><channel><title>Test Cast</title>"
            + "<item><title>Episode 1</title><enclosure url=\"http://127.0.0.1:9/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notes only</title><description>no audio</description></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1:9/e2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /** The app's track arrays with a podcast feed among them, served by the test. */
    @Implements(Resources.class)
    public static class FeedTracks extends ShadowResources {
        /**
         * Static because Robolectric creates the shadow instance itself; the test sets it to the
         * live server's URL before launching the screen.
         */
        static String feedUrl;
        /**
         * Injected by Robolectric with the Resources instance being shadowed, so unknown ids can
         * fall through to the real implementation.
         */
        @RealObject
        private Resources resources;

        @Implementation
        protected String[] getStringArray(int id) {
            // The four arrays stay parallel by index: entry 0 is a plain asset and entry 1 is the
            // feed, typed PODCAST_FEED, which the tests expect to be expanded into its episodes.
            if (id == R.array.Audio578620_track_files) {
                return new String[] {"morning_tone.wav", feedUrl};
            } else if (id == R.array.Audio578620_track_titles) {
                return new String[] {"Morning Tone", "Test Cast"};
            } else if (id == R.array.Audio578620_track_descriptions) {
                return new String[] {"", ""};
            } else if (id == R.array.Audio578620_track_types) {
                return new String[] {"ASSET", "PODCAST_FEED"};
            }
            // directlyOn calls the real getStringArray and bypasses this shadow, so any other
            // array id is answered normally without recursing back here.
            return Shadow.directlyOn(resources, Resources.class, "getStringArray", ClassParameter.from(int.class, id));
        }
    }

    private AndroidHost host;

    @Before
    public void setUp() {
        // A new host for each test, so no launched screen or bound service carries over between
        // tests.
        host = new AndroidHost();
    }

    /**
     * Builds a playlist of size asset tracks named track0.wav, track1.wav and so on; the one array
     * serves as files, titles and descriptions.
     */
    private static Playlist playlist(String name, int size) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.name = name;
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "ASSET";
        }
        builder.addTracks(files, files, files, types);
        return builder.build();
    }

    /**
     * Reads titles from the adapter, not from laid-out rows, and returns an empty list while no
     * adapter is set, so waitFor can poll before the playlist arrives.
     */
    private static List<String> titles(Audio578620 activity) {
        AudioTrackAdapter adapter = (AudioTrackAdapter) activity.recyclerView.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /**
     * A row counts as current when its track_current indicator is visible.
     */
    private static boolean isMarkedCurrent(Audio578620 activity, int position) {
        return AndroidHost.row(activity, position).findViewById(R.id.track_current).getVisibility() == View.VISIBLE;
    }

    @Test
    public void previousAndNextMoveTheLocalIndexWhileTheServicePlaysAnotherPlaylist() {
        // The service is given a different two-track playlist, so the buttons are expected to move
        // only the screen's own index.
        host.bound(AudioService.class).setPlaylist(playlist("Other/playlist", 2));
        Audio578620 activity = host.launch();

        // From no current track the first next lands on 0 and the second on 1.
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        assertTrue(isMarkedCurrent(activity, 1));
        // Back from 1 to 0; the second previous stays on 0 because repeat is off and there is no
        // wrap.
        activity.findViewById(R.id.prev).performClick();
        activity.findViewById(R.id.prev).performClick();
        assertTrue("repeat off: previous stops at the first track", isMarkedCurrent(activity, 0));
        assertFalse(isMarkedCurrent(activity, 1));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist("p", 3);
        // With no current index, next starts at 0; previous from there gives -1 with repeat off.
        assertEquals("without a current track next starts at the first", 0, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, playlist.previous());

        // At the last of three tracks with repeat off, a track end gives -1 and the current index
        // stays at 2.
        playlist.setCurrentIndex(2);
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK replays index 2 when it ends, but a manual next moves on and wraps from 2 to
        // 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals("a manual next leaves the repeated track", 0, playlist.next(Playlist.AdvanceReason.MANUAL));

        // ALL_TRACKS wraps both ways: previous from 0 gives 2, and a track end at 2 gives 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, playlist.previous());
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
    }

    @Test
    public void shuffledPlaylistPlaysEveryTrackOnceInTheShuffleOrder() {
        Playlist playlist = playlist("p", 6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // The set comparison shows the shuffle order holds each of 0 to 5; the comparison of
        // played with shuffleOrder below also checks order and that nothing repeats.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(playlist.shuffleOrder));

        List<Integer> played = new ArrayList<>();
        // Advances by track end until -1; played must equal shuffleOrder, so the first next from
        // no current track is expected to give shuffleOrder's first entry.
        for (int index; (index = playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) != -1; ) {
            played.add(index);
        }
        assertEquals(playlist.shuffleOrder, played);
    }

    @Test
    public void playlistFileRoundTrip() throws IOException {
        // The name holds a slash, and the loaded folder is expected to be the part before it,
        // "Audio578620".
        Playlist saved = playlist("Audio578620/playlist_0", 3);
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffle();
        // An artist on one item checks that per-item fields survive the file, not only the track
        // lists.
        saved.items.get(1).artist = "Band";
        new Playlist.FileHandler(saved).save(host.app, "list.json");

        // Loading is two steps: the no-argument FileHandler reads the file, then the Playlist
        // constructor builds from it.
        Playlist.FileHandler loader = new Playlist.FileHandler();
        loader.load(host.app, "list.json");
        Playlist loaded = new Playlist(loader, host.app);

        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(saved.repeatMode, loaded.repeatMode);
        assertEquals(saved.version, loaded.version);
        assertEquals("Audio578620", loaded.folder);
        assertTrue(loaded.isSameAs(saved));
    }

    @Test
    public void loadReportsMissingStaleAndBrokenFiles() throws IOException {
        // onHandleIntent is called directly on a created service, so each load runs to completion
        // on the test thread before the status is read.
        Audio578620_PlaylistManager manager = Robolectric.buildService(Audio578620_PlaylistManager.class).create().get();
        Intent load = new Intent(Audio578620_PlaylistManager.LOAD_ACTION)
                .putExtra(Audio578620_PlaylistManager.FILENAME_EXTRA, "list.json");

        // No list.json has been written yet, so the status is NOT_FOUND.
        manager.onHandleIntent(load);
        assertEquals(PlaylistManagerStatus.NOT_FOUND, Audio578620_PlaylistManager.readStatus(host.app));

        // A file just written by FileHandler carries a current timestamp and reads as FRESH.
        new Playlist.FileHandler(playlist("p", 1)).save(host.app, "list.json");
        manager.onHandleIntent(load);
        assertEquals(PlaylistManagerStatus.FRESH, Audio578620_PlaylistManager.readStatus(host.app));

        // A file saved two days ago is older than the default maximum age of one day
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // Mode 0 is MODE_PRIVATE, which replaces the file; the JSON sets a timestamp of 2 ×
        // 86,400,000 ms = 172,800,000 ms before now.
        try (java.io.OutputStream out = host.app.openFileOutput("list.json", 0)) {
            out.write(("{\"timestamp\":" + twoDaysAgo + ",\"playlist\":{\"id\":\"p\"}}").getBytes(StandardCharsets.UTF_8));
        }
        manager.onHandleIntent(load);
        assertEquals(PlaylistManagerStatus.STALE, Audio578620_PlaylistManager.readStatus(host.app));

        // Content that is not JSON at all gives ERROR_LOADING rather than NOT_FOUND.
        try (java.io.OutputStream out = host.app.openFileOutput("list.json", 0)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        manager.onHandleIntent(load);
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, Audio578620_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void expandedPlaylistReachesTheRunningPlayer() {
        // The running service holds a one-track playlist under the same name as the manager's
        // empty current playlist; expanding the app's three real tracks is expected to replace it
        // with three entries.
        host.bound(AudioService.class).setPlaylist(playlist("Audio578620/playlist_0", 1));
        Audio578620_PlaylistManager.setCurrentPlaylist(playlist("Audio578620/playlist_0", 0));
        Intent expand = new Intent(Audio578620_PlaylistManager.EXPAND_ACTION)
                .putExtra(Audio578620_PlaylistManager.FILES_RES_ID_EXTRA, R.array.Audio578620_track_files)
                .putExtra(Audio578620_PlaylistManager.TITLES_RES_ID_EXTRA, R.array.Audio578620_track_titles)
                .putExtra(Audio578620_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, R.array.Audio578620_track_descriptions)
                .putExtra(Audio578620_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.Audio578620_track_types);

        Robolectric.buildService(Audio578620_PlaylistManager.class).create().get().onHandleIntent(expand);
        // Lets posted work reach the service before its playlist size is checked.
        host.idle();
        assertEquals(3, host.bound(AudioService.class).getPlaylist().size());
    }

    @Test
    public void expansionThatDoesNotFinishGivesNoPlaylist() {
        // No server is started for this URL, and the expander is expected to end in FAILED and
        // give no playlist.
        String[] files = {"http://127.0.0.1:9/feed.xml"};
        String[] types = {"PODCAST_FEED"};
        Playlist.Expander failing = new Playlist.Expander("p", new ArrayList<>());
        assertNull(failing.expand(files, files, files, types).toPlaylist());
        assertEquals(Playlist.Expander.State.FAILED, failing.state);

        Playlist.Expander cancelled = new Playlist.Expander("p", new ArrayList<>());
        // Cancelling before expand is called still leaves expand returning an object, whose
        // toPlaylist gives null.
        cancelled.cancel();
        assertNull(cancelled.expand(files, files, files, types).toPlaylist());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    @Config(shadows = FeedTracks.class)
    public void feedPlaylistIsExpandedSavedAndLoadedAgain() throws IOException {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // Counts fetches so the test can tell a feed download from a load of the saved file.
            requests.incrementAndGet();
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            // The length is the byte length of the UTF-8 body, sent before the body itself.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        FeedTracks.feedUrl = AndroidHost.url(server, "/feed.xml");
        try {
            // No saved file: the screen asks for it, then has the feed expanded and saved
            Audio578620 activity = host.launch();
            List<String> expanded = Arrays.asList("Morning Tone", "Episode 1", "Episode 2");
            host.waitFor("expanded", () -> titles(activity).equals(expanded) &&
                    Audio578620_PlaylistManager.readStatus(host.app) == PlaylistManagerStatus.SAVED);
            // Exactly one fetch for the first expansion.
            assertEquals(1, requests.get());

            // The refresh item expands it again, showing its progress meanwhile
            MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
            activity.onOptionsItemSelected(refresh);
            // The refresh item's expanded action view is the progress shown while the feed is
            // fetched again; it is expected to collapse once saving finishes.
            assertTrue(refresh.isActionViewExpanded());
            host.waitFor("expanded again", () -> requests.get() == 2 &&
                    Audio578620_PlaylistManager.readStatus(host.app) == PlaylistManagerStatus.SAVED);
            assertFalse(refresh.isActionViewExpanded());

            // A new screen loads the saved file without fetching the feed, and saves it again
            Audio578620 next = host.launch();
            host.waitFor("loaded and saved", () -> titles(next).equals(expanded) &&
                    Audio578620_PlaylistManager.readStatus(host.app) == PlaylistManagerStatus.SAVED);
            // The count is still 2, so the second screen got its tracks from the saved file, not
            // from the feed.
            assertEquals(2, requests.get());
        } finally {
            // Stops at once with no delay; the finally block stops the server even if a wait
            // fails.
            server.stop(0);
        }
    }
}
