/*
 * Handles each request on the IntentService worker thread after posting its foreground
 * notification in onCreate. It picks a map for the AUDIO_CACHE_FILENAME extra, records one entry
 * for KEY, and saves the whole map back under that name. The outcome is broadcast with all of the
 * request's extras, so receivers get KEY and PATH back.
 */
package com.zenrizo.dhevyreggaecover;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a download finished under a cache file that is no longer the current one: marks KEY as
 * downloaded at PATH in that file's map (the registered one, else the file's, else a new one),
 * saves the file and broadcasts SAVED or ERROR with the request's extras. Started with
 * startForegroundService, so it runs in the foreground on AudioCacheService's notification
 * channel.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(this.getString(R.string.status_saving_downloads)).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if(map == null) {
                // A map loaded or created here is not registered with AudioCacheService, so it
                // only lives until it is saved; only a registered map keeps the change in memory.
                map = this.getFileStreamPath(fileName).exists() ? AudioCacheMap.load(this, fileName) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }

            // setPath creates the entry if it is absent; setCached then reports the entry's
            // previous status to any status listener, and setStatus reports DOWNLOADED.
            map.setPath(key, intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, fileName);
            result = "SAVED";
        }
        catch(IOException | JSONException e) {
            e.printStackTrace();
        }

        Intent broadcastIntent = new Intent("com.zenrizo.dhevyreggaecover.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // Because all extras are copied, the broadcast carries the file name under the request's
        // AUDIO_CACHE_FILENAME key, not under FILENAME as the loader and saver send it.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
