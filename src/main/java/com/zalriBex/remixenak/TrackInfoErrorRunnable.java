package com.zalriBex.remixenak;

import android.widget.Toast;

/**
 * Tells the user that the track info couldn't be gathered.
 */
final class  TrackInfoErrorRunnable implements Runnable {
    final Audio578620 audio;
    TrackInfoErrorRunnable(Audio578620 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dismiss the dialog shown while the info was fetched
        audio.removeDialog(3);
        // Dialog 3 is removed first so the waiting dialog doesn't stay open behind the toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
