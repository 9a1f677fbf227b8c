package com.zenrizo.dhevyreggaecover;

/**
 * Receives the tags a TrackInfoAssetTask or TrackInfoFileTask read, on the main thread.
 */
public interface TrackMetadataListener {
    /** metadata is null when the track has no tags or could not be read. */
    void onMetadata(TrackMetadata metadata);
}
