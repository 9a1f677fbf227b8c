/*
 * Holds one track's cache state as public mutable fields, with a copy constructor for taking a
 * snapshot of an entry and a factory for a blank one.
 */
package com.zenrizo.dhevyreggaecover;

/**
 * One entry of an AudioCacheMap: whether the track's file is in the cache, the name of that file
 * in the cache directory, the item's status and its download progress.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
    }

    public boolean cached;
    public String fileName = "";
    public Status status = Status.NONE;
    public int progress;

    public CacheItem() {
    }

    /**
     * Copies field by field; the shared String and enum values are immutable, so the copy and the
     * original change independently.
     */
    CacheItem(CacheItem other) {
        this.cached = other.cached;
        this.fileName = other.fileName;
        this.status = other.status;
        this.progress = other.progress;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
