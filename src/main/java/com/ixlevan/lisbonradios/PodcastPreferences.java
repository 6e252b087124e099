/*
 * Reads the player type from private shared preferences, defaulting to STREAM when none was saved.
 */
package com.ixlevan.lisbonradios;

import android.content.Context;

/**
 * The player preferences kept in the app's shared preferences.
 */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.ixlevan.lisbonradios.PodcastPreferences";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                             .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
