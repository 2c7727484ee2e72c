package com.zalriBex.remixenak;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's podcast settings.
 */
final class PodcastPreferences {
    private static final String PREFERENCES_NAME = "com.zalriBex.remixenak.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * @return The saved player type, or {@link PlayerType#STREAM} when none is saved.
     */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return PlayerType.valueOf(preferences.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
