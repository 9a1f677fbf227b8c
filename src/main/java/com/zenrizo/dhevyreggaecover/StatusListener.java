/*
 * Receives the item's file and the status it now has.
 */
package com.zenrizo.dhevyreggaecover;

/**
 * Told by an AudioCacheMap when an item's status or cached flag is set.
 */
public interface StatusListener {
    void onStatusChanged(String file, CacheItem.Status status);
}
