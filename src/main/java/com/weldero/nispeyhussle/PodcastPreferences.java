package com.weldero.nispeyhussle;

import android.content.Context;
import android.preference.PreferenceManager;

/** Reads the player settings from the app's default preferences. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(final Context context) {
        // STREAM when the key is unset; a stored name that matches no constant makes valueOf
        // throw.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
