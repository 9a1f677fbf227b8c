/*
 * Follows the same flow as the asset task, but from a url string: the tags are read in the
 * background and delivered, or null, on the main thread. No stream is opened here, so only the
 * retriever needs releasing.
 */
package com.zenrizo.dhevyreggaecover;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its url.
 */
public class TrackInfoFileTask extends TrackInfoTask<String, TrackMetadata> {
    private final TrackMetadataListener listener;

    public TrackInfoFileTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that reads a remote url.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // The retriever cannot read the track: it has no tags to show.
            return null;
        } finally {
            // The retriever is released even when reading fails, so its native resources never
            // outlive the task.
            TrackMetadata.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadata(metadata);
    }
}
