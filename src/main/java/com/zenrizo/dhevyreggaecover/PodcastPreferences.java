/*
 * Every call gives PlayerType.STREAM, whatever the context.
 */
package com.zenrizo.dhevyreggaecover;

import android.content.Context;

/**
 * The player's settings.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
