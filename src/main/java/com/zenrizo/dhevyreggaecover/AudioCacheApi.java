package com.zenrizo.dhevyreggaecover;

/**
 * Marks the audio download cache, AudioCacheService, as a type the screens can hold.
 */
public interface AudioCacheApi {
}
