/*
 * Reads the player type chosen on the settings screen from the default shared preferences, falling
 * back to STREAM when none is stored.
 */
package com.mivorio.dev528355.app506243;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Reads the player settings of the settings screen.
 */
public final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
