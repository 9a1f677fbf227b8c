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

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
