/*
 * Tests the track info feature of Audio578620 under Robolectric. Each test picks the Track info
 * context item for a playlist row, waits while a progress dialog (id 3) gives way to the info
 * dialog (id 2), then reads the dialog's text sections. Retriever metadata is faked through
 * ShadowMediaMetadataRetriever, and a local HttpServer serves both the live stream's status page
 * at /7.html and the remote file URLs. Each info dialog is closed and removed before the next
 * request, so the next one is built for its own row. A final test calls GetMetadata.parse on
 * status lines directly.
 */
package com.zalriBex.remixenak;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The first test reads these fields as 3 listeners, 9 peak, 100 max, 2 unique and 128 kbps.
     * The title is everything after the sixth field, so its inner comma stays.
     */
    private static final String STATUS_PAGE = "<html><body>3,1,9,100,2,128,Artist - Song, Live</body></html>";
    private AndroidHost host;
    private Audio578620 activity;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        host = new AndroidHost();
        // Each test gets a fresh host and server, so the second test can replace this page's
        // handler without affecting the others.
        server = AndroidHost.serve("/7.html", "text/html", STATUS_PAGE.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        // A delay of zero stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Chooses Track info for the row and waits for the info dialog that replaces the progress. */
    private Dialog trackInfo(int position) {
        activity.onContextItemSelected(AndroidHost.contextItem(activity, position, 6));
        ShadowActivity screen = shadowOf(activity);
        assertTrue(screen.getDialogById(3) instanceof ProgressDialog);
        // Both conditions are needed: the progress dialog must be gone and the info dialog must be
        // the last one shown, or a stale dialog could be returned.
        host.waitFor("track info", () -> screen.getDialogById(3) == null && screen.getLastShownDialogId() == 2);
        return screen.getDialogById(2);
    }

    /** @return The text of a section of the info dialog, or "" if it is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden section counts as empty, so tests compare it with "" rather than checking
        // visibility.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Android prepares a managed dialog each time it shows it, Robolectric only when it makes it
        activity.removeDialog(2);
    }

    @Test
    public void trackInfoReadsAssetStreamAndRemoteFile() {
        // The retriever knows the asset by its file descriptor and the remote file by its URI
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Because of the transform above, metadata keyed on "asset" matches whatever descriptor
        // the activity opens for the asset.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone in A");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_BITRATE, "96000");
        String remote = AndroidHost.url(server, "/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Song");
        activity = host.launch(new AudioItem("morning_tone.wav", "Morning Tone", "A steady tone", AudioItem.Type.ASSET),
                new AudioItem(AndroidHost.url(server, "/stream"), "Radio", "", AudioItem.Type.LIVE_STREAM),
                new AudioItem(remote, "Song", "", AudioItem.Type.REMOTE_FILE));
        // The sections join their lines with the platform separator, so the expected text uses it
        // too.
        String lineEnd = System.lineSeparator();

        Dialog info = trackInfo(0);
        assertEquals("Morning Tone" + lineEnd + lineEnd + "Tone in A", text(info, R.id.title_text));
        // The retriever reports 96000, and the dialog shows it as 96 kbps.
        assertTrue(text(info, R.id.shoutcast_text).contains("Bitrate: 96 kbps"));
        assertEquals("A steady tone", text(info, R.id.description_text));
        close(info);

        info = trackInfo(1);
        // The title from the status page follows the row title after a blank line, the same way
        // retriever titles do for files.
        assertEquals("Radio" + lineEnd + lineEnd + "Artist - Song, Live", text(info, R.id.title_text));
        assertEquals(String.join(lineEnd, "Online", "Listeners: 3 (2 unique)", "Peak listeners: 9",
                "Max listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
        // An empty description leaves its section hidden.
        assertEquals("", text(info, R.id.description_text));
        close(info);

        info = trackInfo(2);
        assertEquals("Song" + lineEnd + lineEnd + "Remote Song", text(info, R.id.title_text));
    }

    @Test
    public void streamThatGaveNothingIsNotAskedAgain() {
        AtomicInteger asked = new AtomicInteger();
        // The status page is replaced by one with no numeric fields, which parse rejects, and
        // every request to it is counted.
        server.removeContext("/7.html");
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>Server busy</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        activity = host.launch(new AudioItem(AndroidHost.url(server, "/stream"), "Radio", "", AudioItem.Type.LIVE_STREAM));

        for (int i = 0; i < 2; i++) {
            Dialog info = trackInfo(0);
            assertEquals("Radio", text(info, R.id.title_text));
            assertEquals("", text(info, R.id.shoutcast_text));
            close(info);
        }
        // Two lookups make only one request: a stream whose status gave nothing is not asked
        // again, and its dialog shows just the row title.
        assertEquals(1, asked.get());
    }

    @Test
    @Config(shadows = PlaylistTest.FeedTracks.class)
    public void assetInfoPendingWhenTheScreenIsRecreatedIsShownWhileTheSavedPlaylistLoads() throws IOException {
        // The shadowed feed source is pointed at the local server.
        PlaylistTest.FeedTracks.feedUrl = AndroidHost.url(server, "/feed.xml");
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Audio578620/playlist_0";
        builder.addTracks(new String[] {"morning_tone.wav"}, new String[] {"Morning Tone"}, new String[] {""},
                new String[] {"ASSET"});
        // The playlist is saved under the activity's playlist file name, so the activity built
        // next loads it.
        new Playlist.FileHandler(builder.build()).save(host.app, Audio578620.PLAYLIST_FILENAME);
        ActivityController<Audio578620> controller = Robolectric.buildActivity(Audio578620.class).setup();
        // The playlist loads asynchronously, and the adapter appears only once the saved playlist
        // is in.
        host.waitFor("loaded", () -> controller.get().recyclerView.getAdapter() != null);
        // This info request is still pending when the screen is recreated.
        controller.get().onContextItemSelected(AndroidHost.contextItem(controller.get(), 0, 6));

        activity = controller.recreate().get();
        // Android restores the progress dialog that was showing; Robolectric leaves that to the test
        activity.showDialog(3);
        ShadowActivity screen = shadowOf(activity);
        host.waitFor("track info", () -> screen.getDialogById(3) == null && screen.getLastShownDialogId() == 2);
        // No retriever metadata is set in this test, so the title is the row title alone.
        assertEquals("Morning Tone", text(screen.getDialogById(2), R.id.title_text));
    }

    @Test
    public void statusLineParsing() {
        // Spaces around fields and the trailing newline are trimmed, 128 is read from the sixth
        // field, and the title keeps its inner commas.
        StreamMetadata metadata = GetMetadata.parse(" 3, 1 ,9,100,2,128, Artist - Song, Live, Again \n");
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, Live, Again", metadata.title);

        // Six numbers with no title count as too few fields.
        assertNull("too few fields", GetMetadata.parse("<html><body>3,1,9,100,2,128</body></html>"));
        // The line has enough commas, but the leading fields are not numbers, so parse also
        // returns null.
        assertNull("not numbers", GetMetadata.parse("<body>Sorry, server full, try, again, later, or, never</body>"));
    }
}
