/*
 * Drives playback from the screen's controls and menus against the real AudioService, with
 * AndroidHost running started services and the main looper. The default playlist's rows 0 to 2 are
 * Morning Tone, Evening Chime and Night Pulse, and each test waits until the service's state and
 * the title view agree. Track ends are reached by moving the main looper's clock past the 3 s
 * length.
 */
package com.zalriBex.remixenak;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AndroidHost host;
    private Audio578620 activity;
    /**
     * The instance the screen is bound to, as AndroidHost.bound returns it.
     */
    private AudioService service;

    @Before
    public void setUp() {
        host = new AndroidHost();
        // Every track lasts 3 s and is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    private void launch() {
        activity = host.launch();
        service = host.bound(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * The title must match as well as the state, so a track still playing from before doesn't
     * satisfy the wait.
     */
    private void waitForTrack(String title) {
        host.waitFor(title + " playing", () -> service.isPlaying() && title.equals(text(R.id.track_title)));
    }

    private void play(int position) {
        AndroidHost.row(activity, position).performClick();
        // The title is read from the service's playlist, so the wait names the track at that
        // position in whatever order the list holds.
        waitForTrack(service.getPlaylist().getItem(position).title);
    }

    /** Lets playback run for the time; the player's events fire on the way. */
    private void advance(int milliseconds) {
        // Moves the looper clock forward, running delayed work that falls due in that time;
        // started services and the main thread are then run so intents sent on completion take
        // effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
        host.runStartedServices();
        host.idle();
    }

    @Test
    public void tappedTrackPlays() {
        launch();
        play(1);

        assertEquals("Evening Chime", text(R.id.track_title));
        // 3000 ms shows as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseAndStop() {
        launch();
        play(0);
        // Plays 1000 ms, so the resumed position can be checked.
        advance(1000);

        click(R.id.pause);
        host.waitFor("paused", service::isPaused);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // Play resumes the paused track where it was
        click(R.id.play);
        host.waitFor("resumed", service::isPlaying);
        // The position must be within 100 ms of where playback paused.
        assertEquals(1000, service.getCurrentPosition(), 100);

        // Stop is an options menu item, not a view on the screen.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.waitFor("stopped", service::isStopped);
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playWithNoTrackChosenPlaysFirstTrack() {
        launch();
        // No row has been tapped, so play starts from the first track.
        click(R.id.play);
        waitForTrack("Morning Tone");
    }

    @Test
    public void playAfterPausedScreenIsReopenedResumes() {
        // The controller is kept, unlike in host.launch, so the lifecycle can be driven below.
        ActivityController<Audio578620> screen = Robolectric.buildActivity(Audio578620.class).setup();
        activity = screen.get();
        service = host.bound(AudioService.class);
        play(0);
        advance(1000);
        click(R.id.pause);
        host.waitFor("paused", service::isPaused);

        // Leaving and reopening the screen must not lose the paused position: play resumes at 1000
        // ms.
        screen.pause().stop().restart().resume();
        host.idle();
        click(R.id.play);
        host.waitFor("resumed", service::isPlaying);
        assertEquals(1000, service.getCurrentPosition(), 100);
    }

    @Test
    public void previousAndNextPlayThroughService() {
        launch();
        play(1);

        // From row 1, next goes to row 2, then two prev clicks return to row 0; only the final
        // track is waited for, so the second prev follows the first straight away.
        click(R.id.next);
        waitForTrack("Night Pulse");
        click(R.id.prev);
        click(R.id.prev);
        waitForTrack("Morning Tone");
    }

    @Test
    public void draggingSeekBarSeeks() {
        launch();
        play(0);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a drag by the user does, with fromUser true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.idle();

        assertEquals(2000, service.getCurrentPosition(), 100);
        // 2000 ms shows as 0:02.
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        launch();
        play(2);
        // 3100 ms passes the 3000 ms end; the last track with repeat off must stop playback.
        advance(3100);
        assertTrue("after the last track playback stops with repeat off", service.isStopped());

        // After one click the track that ends plays again; after the second, the end of the last
        // track moves on to the first.
        click(R.id.indicator_repeat);
        play(2);
        advance(3100);
        waitForTrack("Night Pulse");

        click(R.id.indicator_repeat);
        advance(3100);
        waitForTrack("Morning Tone");
    }

    @Test
    public void trackEndFollowsShuffleOrder() {
        launch();
        click(R.id.indicator_shuffle);
        Playlist playlist = service.getPlaylist();
        // Positions 0 and 1 of the shuffle order: the track played first and the one that must
        // follow it.
        int first = playlist.shuffleOrder.get(0);
        int second = playlist.shuffleOrder.get(1);

        play(first);
        advance(3100);

        waitForTrack(playlist.getItem(second).title);
    }

    @Test
    public void contextMenuPlaysPausesAndStopsChosenTrack() {
        launch();
        // Group 14 plays row 2; group 16 must be offered only on the current track's row, and
        // group 17 stops playback.
        activity.onContextItemSelected(AndroidHost.contextItem(activity, 2, 14));
        waitForTrack("Night Pulse");
        assertNull("only the current track can be paused", AndroidHost.contextItem(activity, 1, 16));

        activity.onContextItemSelected(AndroidHost.contextItem(activity, 2, 16));
        host.waitFor("paused", service::isPaused);
        activity.onContextItemSelected(AndroidHost.contextItem(activity, 2, 17));
        host.waitFor("stopped", service::isStopped);
    }

    @Test
    public void launchingIntentPlaysAutoPlayTrack() {
        // AutoPlayTrack 2 in the launching intent must start row 2 without a tap.
        Intent intent = new Intent(host.app, Audio578620.class).putExtra("AutoPlayTrack", 2);
        activity = Robolectric.buildActivity(Audio578620.class, intent).setup().get();
        service = host.bound(AudioService.class);

        waitForTrack("Night Pulse");
    }

    @Test
    public void unplayableTrackReportsError() {
        String uri = "http://127.0.0.1:9/missing.mp3";
        // The media player shadow throws this IOException when given the URI, so playing the track
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.app, Uri.parse(uri)), new IOException("gone"));
        activity = host.launch(new AudioItem(uri, "Missing", "", AudioItem.Type.REMOTE_FILE));
        service = host.bound(AudioService.class);

        AndroidHost.row(activity, 0).performClick();
        // The title view must carry the error text with the track's title.
        host.waitFor("error shown", () -> "Unable to play Missing".equals(text(R.id.track_title)));
        assertTrue(service.isStopped());
    }

    @Test
    public void playRequestForAnotherPlaylistLoadsItFirst() throws IOException {
        launch();
        // The current playlist is saved under PLAYLIST_FILENAME, then the service is switched to
        // another one named Other/playlist.
        new Playlist.FileHandler(service.getPlaylist()).save(host.app, Audio578620.PLAYLIST_FILENAME);
        Playlist.Builder other = new Playlist.Builder(host.app);
        other.name = "Other/playlist";
        service.setPlaylist(other.build());

        // A play request naming the saved playlist's id, with a PendingIntent that starts a load
        // of that file; the service must load it before playing index 0.
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.zalriBex.remixenak.extra.TRACK_INDEX", 0)
                .putExtra("com.zalriBex.remixenak.extra.PLAYLIST_ID", "Audio578620/playlist_0")
                .putExtra("com.zalriBex.remixenak.extra.TITLE", "Evening Chime")
                .putExtra("com.zalriBex.remixenak.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio578620_PlaylistManager.createLoadIntent(host.app, Audio578620.PLAYLIST_FILENAME), 0));
        // Delivered by the runStartedServices call in each waitFor pass.
        host.app.startService(play);

        host.waitFor("loaded track playing", () -> service.isPlaying() &&
                "Evening Chime".equals(service.getNowPlayingText()));
        // The service must end up holding the saved playlist's id again.
        assertEquals("Audio578620/playlist_0", service.getPlaylist().id);
    }
}
