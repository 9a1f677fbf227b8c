/*
 * read turns a retriever's artist, album and year into one object and collapses a track with none
 * of them to null; release frees a retriever inside a finally block without its checked exception
 * escaping.
 */
package com.zenrizo.dhevyreggaecover;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's tags: artist, album and year; a tag the track lacks is null.
 */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags of the retriever's data source; null when the track has none of them. */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // One present tag is enough for an object, and its other fields stay null.
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackMetadata(artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release may throw IOException, which is printed and otherwise ignored so that
            // callers' finally blocks stay simple.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
