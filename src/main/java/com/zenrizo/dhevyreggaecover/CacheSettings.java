/*
 * Exposes two compile-time switches for the audio cache; both constants are true, so the getters
 * always return true.
 */
package com.zenrizo.dhevyreggaecover;

/**
 * The audio cache's settings: whether cached tracks are kept, and whether tracks may be
 * downloaded into the cache.
 */
public final class CacheSettings {
    private static final boolean CACHE_ENABLED = true;
    private static final boolean DOWNLOAD_ALLOWED = true;

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean isDownloadAllowed() {
        return DOWNLOAD_ALLOWED;
    }
}
