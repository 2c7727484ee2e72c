/*
 * Tests the player screen's initial display, the shuffle and repeat controls, sharing, and the
 * go-to-current-track item. The MediaPlayer shadow gives every source a length, so tapping a row
 * can start playback. Each shuffle or repeat change is checked in three places: the control's
 * tint, the value saved in the AudioActivity preferences, and the mode held by the bound
 * AudioService. Buttons are expected to show a toast, and the matching menu items to make the same
 * change without one.
 */
package com.zalriBex.remixenak;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /** The toolbar theme's textColorPrimary and textColorSecondary. */
    private static final int CONTROL = 0xFFFFFFFF;
    /**
     * ACCENT marks the off state: shuffle off and repeat OFF are tinted with it, the on states
     * with CONTROL.
     */
    private static final int ACCENT = 0xFFFFB74D;

    private AndroidHost host;
    private Audio578620 activity;

    @Before
    public void setUp() {
        host = new AndroidHost();
        // MediaInfo(3000, 0) gives each source a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private ImageButton button(int id) {
        return activity.findViewById(id);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    private String saved(String key) {
        // Mode 0 is MODE_PRIVATE; the key's value is a mode name such as "SHUFFLE" or "OFF", or
        // null if never saved.
        return host.app.getSharedPreferences("com.zalriBex.remixenak.AudioActivity", 0).getString(key, null);
    }

    private static void assertColor(int color, ImageButton button) {
        // The expected tint is a SRC_IN filter of the colour; the message names the colour in hex
        // when it fails.
        assertEquals("colour " + Integer.toHexString(color), new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN),
                button.getColorFilter());
    }

    private void assertChecked(int id) {
        assertTrue(activity.getResources().getResourceEntryName(id) + " checked", preparedMenu().findItem(id).isChecked());
    }

    /** @return The options menu as it is shown, after onPrepareOptionsMenu. */
    private Menu preparedMenu() {
        // A fresh menu goes through both callbacks, because the checked states are set in
        // onPrepareOptionsMenu.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private String sharedText() {
        // The share intent is expected as the next started activity, sent as plain text.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void openShowsTitleTracksAndIdleControls() {
        activity = host.launch();

        assertEquals("Remixenak Player", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        List<String> titles = new ArrayList<>();
        // Reads names from the rendered rows, so this checks what is shown, not only the adapter's
        // data.
        for (int i = 0; i < activity.recyclerView.getAdapter().getItemCount(); i++) {
            titles.add(text(AndroidHost.row(activity, i), R.id.track_name));
        }
        assertEquals(Arrays.asList("Morning Tone", "Evening Chime", "Night Pulse"), titles);
        View window = activity.getWindow().getDecorView();
        // With nothing played the title reads "No track", both times are 0:00 and the seek bar is
        // disabled.
        assertEquals("No track", text(window, R.id.track_title));
        assertEquals("0:00", text(window, R.id.time_current));
        assertEquals("0:00", text(window, R.id.time_total));
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, button(R.id.play).getVisibility());
        assertEquals(View.GONE, button(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleButtonAndMenuSwitchShuffle() {
        activity = host.launch();
        ImageButton shuffle = button(R.id.indicator_shuffle);
        // Shuffle starts off, so the button starts in the accent colour.
        assertColor(ACCENT, shuffle);

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertColor(CONTROL, shuffle);
        assertEquals("SHUFFLE", saved("PLAYLIST_MODE"));
        // Turning shuffle on is expected to give the service's playlist a shuffle order; sorted,
        // it must be 0, 1, 2 for the three tracks.
        List<Integer> order = new ArrayList<>(host.bound(AudioService.class).getPlaylist().shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);

        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertColor(ACCENT, shuffle);
        assertEquals("SEQUENTIAL", saved("PLAYLIST_MODE"));

        // The menu items switch it without a toast
        int toasts = ShadowToast.shownToastCount();
        menu(R.id.shuffle_mode_on);
        assertColor(CONTROL, shuffle);
        assertEquals("SHUFFLE", saved("PLAYLIST_MODE"));
        assertChecked(R.id.shuffle_mode_on);
        menu(R.id.shuffle_mode_off);
        assertColor(ACCENT, shuffle);
        assertEquals("SEQUENTIAL", saved("PLAYLIST_MODE"));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    private void assertRepeat(String mode, int icon, int color) {
        ImageButton repeat = button(R.id.indicator_repeat);
        assertEquals(mode, saved("REPEAT_MODE"));
        assertEquals(mode, host.bound(AudioService.class).getRepeatMode().name());
        assertEquals(icon, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertColor(color, repeat);
    }

    @Test
    public void repeatButtonCyclesAndMenuSetsMode() {
        activity = host.launch();
        // The button cycles from OFF through ONE_TRACK and ALL_TRACKS back to OFF; the last two
        // share an icon, so only the colour tells them apart.
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        for (int i = 0; i < 3; i++) {
            button(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // The first two steps are on states tinted CONTROL; the third, OFF, returns to ACCENT.
            assertRepeat(modes[i], icons[i], i < 2 ? CONTROL : ACCENT);
        }

        int shown = ShadowToast.shownToastCount();
        menu(R.id.repeat_mode_all);
        assertRepeat("ALL_TRACKS", R.drawable.ic_repeat_black_24dp, CONTROL);
        assertChecked(R.id.repeat_mode_all);
        menu(R.id.repeat_mode_single);
        assertRepeat("ONE_TRACK", R.drawable.ic_repeat_one_black_24dp, CONTROL);
        assertChecked(R.id.repeat_mode_single);
        menu(R.id.repeat_mode_off);
        assertRepeat("OFF", R.drawable.ic_repeat_black_24dp, ACCENT);
        assertChecked(R.id.repeat_mode_off);
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void shareTrackAndWhatIsPlaying() {
        String uri = "http://127.0.0.1:9/wave.mp3";
        AudioItem track = new AudioItem(uri, "Wave", "", AudioItem.Type.REMOTE_FILE);
        track.artist = "Band";
        activity = host.launch(track);

        // Group 4 on row 0 shares that track: its title, then the artist in brackets, then its
        // URI.
        activity.onContextItemSelected(AndroidHost.contextItem(activity, 0, 4));
        assertEquals("Listening to Wave (Band) " + uri, sharedText());
        menu(R.id.share);
        // With nothing playing, the share item uses the screen's title and no URI.
        assertEquals("nothing playing shares the screen's title", "Listening to Remixenak Player", sharedText());

        // Tapping the row starts playback; the wait ends once the bound service reports it is
        // playing.
        AndroidHost.row(activity, 0).performClick();
        AudioService service = host.bound(AudioService.class);
        host.waitFor("Wave playing", service::isPlaying);
        menu(R.id.share);
        // Sharing what plays is expected to give the title and URI, with no artist in brackets,
        // unlike sharing the track from its row.
        assertEquals("Listening to Wave " + uri, sharedText());
    }

    @Test
    public void gotoCurrentTrackShowsToast() {
        activity = host.launch();
        // With nothing playing, the item gives a toast and does not scroll.
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
