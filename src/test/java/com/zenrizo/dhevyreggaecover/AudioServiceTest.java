/*
 * Tests AudioService by passing it intents through onStartCommand, each with a new start id, and
 * idling the main looper after every one. The service's local broadcasts are turned into short
 * strings in `received`, so a test compares whole sequences such as a track's title, then
 * Preparing, then Playing. Playlists are built from one-second tracks registered with the shadow
 * player, so idling the looper for one second plays a track to its end and drives next-track,
 * repeat and shuffle. lastPlayer always holds the shadow of the most recently created MediaPlayer,
 * which tests use to check its data source and state and to inject errors.
 */
package com.zenrizo.dhevyreggaecover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Drives AudioService through its intents and reads what it tells the screens through the local
 * broadcasts that their AudioServiceReceiver hears.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by the service's actions, broadcasts and extras.
     */
    private static final String P = "com.zenrizo.dhevyreggaecover.";

    /** STATE_CHANGED as the state's name, NOW_PLAYING_TEXT_CHANGED as "now:text", ERROR as "error:message". */
    private final List<String> received = new ArrayList<>();
    private Application app;
    private AudioService service;
    /**
     * Replaced whenever the service creates a player, so after a track change it refers to the new
     * one.
     */
    private ShadowMediaPlayer lastPlayer;
    /**
     * Incremented for every start, so no two intents share an id.
     */
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The filter takes the three broadcasts the screens listen to; the default category is
        // added so broadcasts that carry it still match.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions are told apart by their endings; anything that is neither a state change
                // nor an error is taken as a now-playing change.
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    received.add(intent.getStringExtra(P + "extra.STATE"));
                } else if (intent.getAction().endsWith("ERROR")) {
                    received.add("error:" + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                } else {
                    received.add("now:" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
                }
            }
        }, filter);
        // Registered before the service is built, so even a player created while the service
        // starts up is seen.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /** A playlist of n one-second tracks "Track i" at urls ".../{id}{i}.mp3", known to the shadow player. */
    private Playlist playlist(String id, int n, AudioItem.Source source) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String url = "http://audio.example.com/" + id + i + ".mp3";
            // Duration 1000 ms and no preparation delay, so prepare completes when the looper runs
            // and the track ends after one second.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
            items.add(new AudioItem("Track " + i, url, null, source));
        }
        // The id doubles as the title; PLAY intents select a playlist by this id.
        return new Playlist(id, id, null, items);
    }

    private Intent intent(String action) {
        // Explicit component, so the intent is aimed at AudioService alone.
        return new Intent(P + "audio.action." + action, null, app, AudioService.class);
    }

    private Intent play(int index) {
        // Player type 0 is sent with every PLAY in these tests.
        return intent("PLAY").putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0);
    }

    private void start(Intent intent) {
        // The looper is idled right after, so preparation and broadcasts finish before the next
        // assertion.
        service.onStartCommand(intent, 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the current one-second track play to its end. */
    private void finishTrack() {
        // One second equals the registered duration, so the completion callback fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private String title() {
        return service.getCurrentItem().title;
    }

    @Test
    public void playShowsTheTrackThenPausesResumesAndStops() {
        service.setPlaylist(playlist("a", 3, AudioItem.Source.FILE));
        start(play(1));
        // A PLAY first announces the title, then Preparing, then Playing once the player is
        // prepared.
        assertEquals(Arrays.asList("now:Track 1", "Preparing", "Playing"), received);
        assertEquals(DataSource.toDataSource("http://audio.example.com/a1.mp3"), lastPlayer.getDataSource());
        assertTrue(lastPlayer.isReallyPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        received.clear();
        // PAUSE, then PLAY without an index, resumes the same player instead of starting another.
        start(intent("PAUSE"));
        assertFalse(lastPlayer.isReallyPlaying());
        start(intent("PLAY"));
        assertTrue(lastPlayer.isReallyPlaying());
        start(intent("STOP"));
        assertEquals(Arrays.asList("Paused", "Playing", "Stopped"), received);
        assertTrue(service.isStopped());
        // END means the player was released by STOP, and the notification went with the foreground
        // state.
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPrevMoveTheTrackAndTheEndOfTheLastFollowsRepeat() {
        Playlist playlist = playlist("a", 3, AudioItem.Source.FILE);
        service.setPlaylist(playlist);
        start(play(0));
        // From track 0, NEXT gives 1; two PREVs then go to 0 and wrap round to 2, the last track.
        start(intent("NEXT"));
        assertEquals("Track 1", title());
        start(intent("PREV"));
        start(intent("PREV"));
        assertEquals("Track 2", title());
        assertTrue(service.isPlaying());

        // With no repeat mode set, the end of the last track stops playback.
        finishTrack();
        assertTrue(service.isStopped());

        // With ALL_TRACKS, the end of track 2 wraps to track 0 and keeps playing.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        start(play(2));
        finishTrack();
        assertEquals("Track 0", title());
        assertTrue(service.isPlaying());

        // ONE_TRACK replays track 0 on a newly created player, so lastPlayer changes and is
        // playing.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        ShadowMediaPlayer before = lastPlayer;
        finishTrack();
        assertEquals("Track 0", title());
        assertTrue(service.isPlaying());
        assertTrue(lastPlayer != before && lastPlayer.isReallyPlaying());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceBeforeRepeating() {
        Playlist playlist = playlist("a", 8, AudioItem.Source.FILE);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Shuffled before being handed in, so getCurrentIndex gives the first track of the
        // shuffled order.
        playlist.reshuffle();
        service.setPlaylist(playlist);
        start(play(playlist.getCurrentIndex()));
        List<Integer> played = new ArrayList<>();
        List<Integer> inSequence = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            played.add(playlist.indexOf(service.getCurrentItem()));
            // The unshuffled order from the same start, e.g. a start at 3 gives 3, 4, 5, 6, 7, 0,
            // 1, 2.
            inSequence.add((played.get(0) + i) % 8);
            finishTrack();
        }
        // Eight tracks in eight plays, all different, means each was played exactly once.
        assertEquals(8, new HashSet<>(played).size());
        // not merely the list's order (a shuffle draws that once in 5040)
        assertFalse(played.equals(inSequence));
        // With ALL_TRACKS set, playback goes on after the eighth track instead of stopping.
        assertTrue(service.isPlaying());
    }

    @Test
    public void aSourceThatFailsEndsInErrorAndStopAfterAStreamsRetries() {
        Playlist stream = playlist("s", 1, AudioItem.Source.STREAM);
        // A negative preparation delay means the shadow player never finishes preparing, so only
        // the injected errors move playback on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream.getUrl(0)), new ShadowMediaPlayer.MediaInfo(1000, -1));
        service.setPlaylist(stream);
        // Starting the count at zero lets a stream be retried a fixed number of times.
        service.retryCount = 0;
        start(play(0));
        // Four errors give four Preparing states: the first try plus three retries of the stream,
        // after which the fourth error ends in an error broadcast and Stopped.
        for (int i = 0; i < 4; i++) {
            lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, Collections.frequency(received, "Preparing"));
        assertEquals(Arrays.asList("error:Unable to play Track 0", "Stopped"), received.subList(received.size() - 2, received.size()));
        assertTrue(service.isStopped());

        received.clear();
        // A file source is not retried: its single error goes straight to the error and Stopped.
        Playlist file = playlist("f", 1, AudioItem.Source.FILE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getUrl(0)), new ShadowMediaPlayer.MediaInfo(1000, -1));
        service.setPlaylist(file);
        start(play(0));
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("now:Track 0", "Preparing", "error:Unable to play Track 0", "Stopped"), received);
    }

    @Test
    public void playOfAPlaylistNotHeldLoadsItAndPlaysItOnceHandedIn() throws Exception {
        service.setPlaylist(playlist("a", 3, AudioItem.Source.FILE));
        final Playlist other = playlist("c", 3, AudioItem.Source.FILE);
        final Playlist wanted = playlist("b", 3, AudioItem.Source.FILE);
        // The load intent names the playlist manager of another screen; the service must send it
        // because playlist "b" is not the one it holds.
        Intent load = new Intent("test.LOAD").setClassName(app, P + "Audio553356_PlaylistManager");
        start(play(2).putExtra(P + "extra.PLAYLIST_ID", "b")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        // The service starts the pending load and stays stopped until the playlist arrives.
        assertEquals("test.LOAD", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Both playlists are handed in from a thread other than main, first a different one and
        // then "b".
        Thread worker = new Thread(() -> {
            AudioService.onPlaylistLoaded(other);
            AudioService.onPlaylistLoaded(wanted);
        });
        worker.start();
        worker.join();
        // Work posted to the main thread runs here, and only the playlist whose id was asked for
        // is played, at index 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(wanted, service.getCurrentPlaylist());
        assertEquals("http://audio.example.com/b2.mp3", service.getCurrentItem().url);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPassingLossOfFocusPausesAndResumesUnlessAutoResumeIsOff() {
        service.setPlaylist(playlist("a", 1, AudioItem.Source.FILE));
        start(play(0));
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener given with the last focus request lets the test deliver focus changes
        // itself.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        // A transient loss pauses, and regaining focus resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // With auto-resume turned off during the loss, regaining focus leaves playback paused.
        service.setAutoResume(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("Title", "http://audio.example.com/x.mp3", "Text", AudioItem.Source.STREAM);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read position must go back to the start before the parcel can be read back.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertEquals(Arrays.asList("Text", "Album", "Artist", "1999"),
                Arrays.asList(copy.description, copy.album, copy.artist, copy.year));
        // The source survives the round trip: a STREAM item still reports itself as live.
        assertTrue(copy.source.isLive());
    }
}
