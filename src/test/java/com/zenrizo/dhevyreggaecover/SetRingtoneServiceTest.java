/*
 * Tests SetRingtoneService turning a track into the device's default sound of a given type.
 * setAsSound starts the service with the extras the screens put, takes the intent Robolectric
 * recorded and handles it synchronously, then idles the main looper so the RINGTONE_SET or ERROR
 * local broadcast lands in broadcasts. assertDefault follows the type's default URI to check the
 * copied bytes, the MediaStore row's public folder and type flag, and that exactly one success
 * broadcast arrived. Cases cover a bundled asset, a file served by a local HTTP server, and a
 * missing asset.
 */
package com.zenrizo.dhevyreggaecover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The bytes served for the remote track, compared with the stored copy afterwards.
     */
    private static final byte[] TONE = {73, 68, 51, 4, 0, 0, 0, 0, 0, 0, 1, 2, 3};

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Listens for the two result actions only; no category is added.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the service with the extras the screens put, and runs the intent it was started with. */
    private void setAsSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.zenrizo.dhevyreggaecover.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.zenrizo.dhevyreggaecover.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.zenrizo.dhevyreggaecover.SetRingtoneService.RINGTONE_TYPE", type);
        // startService under Robolectric only records the intent; getNextStartedService returns
        // it, so the service handles exactly the intent it was started with.
        app.startService(intent);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that the type's default is a copy of the track, in the MediaStore as a sound of that
     * type in the public folder for it.
     */
    private void assertDefault(byte[] track, int type, String directory, String flag) throws IOException {
        Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertArrayEquals(track, read(app.getContentResolver().openInputStream(defaultUri)));
        // Projection order fixes the indexes: 0 is the relative path, 1 is the type's flag column.
        Cursor cursor = app.getContentResolver().query(defaultUri,
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH, flag}, null, null, null);
        assertTrue(cursor.moveToFirst());
        // startsWith allows the relative path to go on past the public folder's name.
        assertTrue(cursor.getString(0).startsWith(directory));
        // A flag value of 1 marks the row as a sound of that type.
        assertEquals(1, cursor.getInt(1));
        cursor.close();
        // Exactly one broadcast is expected for the whole request.
        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(0).getAction());
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1, then closes the stream.
        for (int b; (b = in.read()) != -1; ) {
            bytes.write(b);
        }
        in.close();
        return bytes.toByteArray();
    }

    @Test
    public void bundledTrackBecomesTheRingtone() throws IOException {
        // An ASSET track's url is relative to the folder, so this names
        // "Audio553356/playlist_0/placeholder_tone_1.wav".
        setAsSound(new AudioItem("Tone", "placeholder_tone_1.wav", null, AudioItem.Source.ASSET), "Audio553356/playlist_0", RingtoneManager.TYPE_RINGTONE);
        // The expected bytes are read from the same asset path the service copies.
        assertDefault(read(app.getAssets().open("Audio553356/playlist_0/placeholder_tone_1.wav")), RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void remoteTrackBecomesTheAlarmAndLeavesTheRingtone() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/alarm.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, TONE.length);
                OutputStream out = exchange.getResponseBody();
                out.write(TONE);
                out.close();
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/alarm.mp3";
            // The folder is null because a FILE track carries its full URL; the download finishes
            // inside setAsSound, before the server stops.
            setAsSound(new AudioItem("Alarm", url, null, AudioItem.Source.FILE), null, RingtoneManager.TYPE_ALARM);
        } finally {
            server.stop(0);
        }
        assertDefault(TONE, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
        // Setting the alarm leaves the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingAssetEndsInError() {
        // The asset "tracks/gone.mp3" does not exist, so the service broadcasts one ERROR with a
        // non-empty message and sets no ringtone default.
        setAsSound(new AudioItem("Gone", "gone.mp3", null, AudioItem.Source.ASSET), "tracks", RingtoneManager.TYPE_RINGTONE);
        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.ACTION_ERROR, broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).length() > 0);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
