/*
 * Maps the stored podcast_player_type string onto PlayerType through Enum.valueOf.
 */
package com.ralvitro.ardila;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Podcast settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

    /**
     * Preference key; its value is a PlayerType name.
     */
    static final String KEY_PLAYER_TYPE = "podcast_player_type";

    private PodcastPreferences() {
    }

    /**
     * @return the stored player type, or STREAM when none is stored
     */
    public static PlayerType getPlayerType(final Context context) {
        // valueOf needs the exact constant name; a stored string that names no PlayerType makes it
        // throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
