/*
 * Each operation has one in-progress value followed by its outcomes; because values are stored by
 * name, renaming a constant leaves earlier stored names without a match.
 */
package com.zenrizo.dhevyreggaecover;

/**
 * What a playlist manager is doing, or how its last LOAD, EXPAND or SAVE ended. The managers keep
 * it in their preferences by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
