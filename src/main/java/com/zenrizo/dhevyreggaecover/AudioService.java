package com.zenrizo.dhevyreggaecover;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service.
 */
public class AudioService extends Service {
    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    /** Called by the playlist managers, on their worker thread, with a playlist they loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by the playlist managers, on their worker thread, with a playlist they expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
