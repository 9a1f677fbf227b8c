/*
 * Handles one request at a time on the IntentService worker thread, reading the file named by the
 * FILENAME extra from the app's files directory.
 */
package com.zenrizo.dhevyreggaecover;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Loads the named cache file into an AudioCacheMap, hands the map over with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name
 * and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        // A missing file is not treated as an error: it is reported as FILE_NOT_FOUND and nothing
        // is registered.
        if(this.getFileStreamPath(fileName).exists()) {
            try {
                AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
                result = "LOADED";
            }
            catch(IOException | JSONException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        // The outcome is part of the action, e.g. a good load sends the action ending in
        // broadcast.LOADED, so a receiver needs one filter entry per outcome it cares about.
        Intent broadcastIntent = new Intent("com.zenrizo.dhevyreggaecover.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FILENAME", fileName);
        // Defaults to false when the request did not set the flag; the loader only passes it back
        // and does nothing else with it.
        broadcastIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.zenrizo.dhevyreggaecover.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
