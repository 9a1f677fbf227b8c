/*
 * Each request runs on the IntentService's worker thread, one at a time. onHandleIntent opens the
 * track's bytes, saveTrack writes them into a public sound folder and registers them through
 * insert, and only then is the returned uri made the system default of the requested type. copy
 * owns and closes the output stream, while onHandleIntent closes the input. Every IOException
 * along the way, including a missing filename or a refused MediaStore insert, ends as the
 * ACTION_ERROR broadcast instead of a crash.
 */
package com.zenrizo.dhevyreggaecover;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (a file
 * bundled in the assets under the playlist's folder, or a remote file by its url) into the public
 * folder for that kind of sound, adds it to the MediaStore as that kind and sets it as the
 * default. Broadcasts RINGTONE_SET locally when done, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.zenrizo.dhevyreggaecover.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.zenrizo.dhevyreggaecover.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = "com.zenrizo.dhevyreggaecover.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.zenrizo.dhevyreggaecover.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.zenrizo.dhevyreggaecover.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.zenrizo.dhevyreggaecover.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra falls back to the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        try {
            // The stored file keeps the url's last path segment as its name, so "tones/a.mp3"
            // gives "a.mp3"; a url with no path yields null.
            String fileName = Uri.parse(item.url).getLastPathSegment();
            if (fileName == null) {
                throw new IOException(getString(R.string.unable_to_determine_filename));
            }
            InputStream in;
            // Assets are looked up under the folder when one is given: folder "tones" with url
            // "a.mp3" opens "tones/a.mp3", while a null or empty folder opens "a.mp3" itself.
            if (item.isLocalAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            }
            else {
                in = new URL(item.url).openStream();
            }
            Uri uri;
            // The input is closed whether or not saving succeeds, and a failure still reaches the
            // catch below.
            try {
                uri = saveTrack(in, fileName, item.title, type);
            } finally {
                in.close();
            }
            // This runs only after the file is fully written and registered, so the default never
            // points at a partial sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // Local broadcasts reach only receivers in this process.
            broadcastManager.sendBroadcast(new Intent(ACTION_RINGTONE_SET));
        } catch (IOException e) {
            Intent error = new Intent(ACTION_ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, e.getMessage()));
            broadcastManager.sendBroadcast(error);
        }
    }

    /**
     * Copies the track into the public folder for the type, as a sound of that type in the
     * MediaStore, and returns its uri there.
     */
    private Uri saveTrack(InputStream in, String fileName, String title, int type) throws IOException {
        String directory;
        // Any type other than notification or alarm is stored under the ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Each of the three known types sets exactly one of the three flags, so the MediaStore
        // lists the sound as that kind only.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The MediaStore makes the file in the public folder itself, and the track is written
            // through its uri: from Android 10 on, no app names the file's path to it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = insert(values);
            copy(in, getContentResolver().openOutputStream(uri));
            return uri;
        }
        // Before Android 10 the file is first written at its public path and then registered
        // through DATA, so the MediaStore row points at a complete file; an existing file of the
        // same name is overwritten.
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        folder.mkdirs();
        File file = new File(folder, fileName);
        copy(in, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return insert(values);
    }

    private Uri insert(ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            // ContentResolver.insert gives null when the provider refuses the row; turning that
            // into an IOException routes it to the ACTION_ERROR broadcast.
            throw new IOException(getString(R.string.unable_to_add_to_media_store));
        }
        return uri;
    }

    /**
     * Reads until end of stream in 8 KB chunks and always closes out, even on failure, while in
     * stays open for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
