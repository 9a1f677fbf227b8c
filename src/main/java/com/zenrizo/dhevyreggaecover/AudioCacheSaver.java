/*
 * Writes one registered cache map to the app's files directory on the IntentService worker thread.
 * onCreate posts the foreground notification before any request is handled. IntentService then
 * runs the queued requests one at a time and stops itself when none remain.
 */
package com.zenrizo.dhevyreggaecover;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService registered under the named cache file and broadcasts SAVED
 * or ERROR with the file name. Started with startForegroundService, so it runs in the foreground
 * on AudioCacheService's notification channel.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification uses the audio_cache channel, so that channel has to exist before this
        // service starts on systems with notification channels.
        this.startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(this.getString(R.string.status_saving_downloads)).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        // A name with no registered map is reported as ERROR, the same as a failed write, and
        // nothing is written.
        if(map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            }
            catch(IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent("com.zenrizo.dhevyreggaecover.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
