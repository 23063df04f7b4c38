/*
 * Reads the podcast player type the user chose from the app's default shared preferences, falling
 * back to streaming.
 */
package com.mivorio.dev452380.app449667;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's podcast settings, read from its default shared preferences.
 */
public class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    /**
     * How podcast episodes are played: the stored PlayerType name, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // The stored value must be a PlayerType constant's exact name: valueOf throws
        // IllegalArgumentException for any other string.
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        return name != null ? PlayerType.valueOf(name) : PlayerType.STREAM;
    }
}
