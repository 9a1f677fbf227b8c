/*
 * Names the player's only playback type, STREAM.
 */
package com.zenrizo.dhevyreggaecover;

/**
 * How the player plays its tracks: from their sources as they come.
 */
public enum PlayerType {
    STREAM
}
