/*
 * Opens a retriever on the descriptor's byte range in the background and delivers the tags, or
 * null, to the listener on the main thread; the task owns the descriptor and always closes it.
 */
package com.zenrizo.dhevyreggaecover;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the assets, from its descriptor, and closes the descriptor.
 */
public class TrackInfoAssetTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackMetadataListener listener;

    public TrackInfoAssetTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the track's range within the file the descriptor points
            // into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // The retriever cannot read the track: it has no tags to show.
            return null;
        } finally {
            TrackMetadata.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadata(metadata);
    }
}
