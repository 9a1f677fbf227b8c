/*
 * Tests the two playlist manager services, Audio553356_PlaylistManager and
 * Audio553533_PlaylistManager, through the same intent protocol. Requests are built from each
 * manager's own action prefix, while the extra keys share one prefix. run handles a request
 * synchronously, idles the main looper and returns the broadcasts it caused, each as its last name
 * part plus any status extra. Each manager's current playlist is static and is set and read
 * through static methods, so tests set it before a request and clear it to force a load from
 * test_playlist.json. Covers expanding the bundled playlist, waiting players, cancelling, save and
 * load, staleness, and PLS expansion from a URL.
 */
package com.zenrizo.dhevyreggaecover;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Both playlist managers, through their intents and local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are the same for both managers, unlike the actions, which take each manager's own
     * prefix.
     */
    private static final String EXTRA = "com.zenrizo.dhevyreggaecover.PlaylistManager.extra.";
    /**
     * Saved in the app's private files directory, where getFileStreamPath finds it.
     */
    private static final String FILE = "test_playlist.json";
    /**
     * Tests looping over this list check that both managers behave alike.
     */
    private static final List<Class<? extends Service>> MANAGERS =
            asList(Audio553356_PlaylistManager.class, Audio553533_PlaylistManager.class);

    private final Application app = RuntimeEnvironment.getApplication();
    /** The broadcasts of the last request, as their last name part, then the status extra if any. */
    private final List<String> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Class<? extends Service> manager : MANAGERS) {
            // Registers the five broadcast names under each manager's prefix, so a single receiver
            // hears both managers.
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix(manager) + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Example: a PLAYLIST_NOT_LOADED action carrying status NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED NOT_FOUND"; without a status only the last name part is
                // kept.
                String status = intent.getStringExtra(EXTRA + "STATUS");
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @Test
    public void expandTurnsTheBundledPlaylistIntoItsTracksSavesThemAndLoadReadsThemBack() throws Exception {
        // The template holds only the playlist path, so the expand has to read the tracks from the
        // bundled file.
        setCurrent(Audio553533_PlaylistManager.class, bundledTemplate());
        Intent expand = expand(Audio553533_PlaylistManager.class).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING set, a single request yields both broadcasts, expanded first,
        // then saved.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(Audio553533_PlaylistManager.class, expand));
        Playlist expanded = Audio553533_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.size());
        for (int i = 0; i < 2; i++) {
            AudioItem item = expanded.getItem(i);
            assertEquals("Placeholder tone " + (i + 1), item.title);
            assertEquals(AudioItem.Source.ASSET, item.source);
            // Where the screens open a bundled track.
            app.getAssets().open(expanded.folder + "/" + item.url).close();
        }
        // The save wrote the file that the load below reads.
        assertTrue(app.getFileStreamPath(FILE).exists());

        // Clearing the static playlist means a LOADED result can only come from the file.
        Audio553533_PlaylistManager.setCurrentPlaylist(null);
        Intent load = Audio553533_PlaylistManager.createLoadIntent(app, FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
        assertEquals(asList("PLAYLIST_LOADED"), run(Audio553533_PlaylistManager.class, load));
        assertTrue(Audio553533_PlaylistManager.getCurrentPlaylist().hasSameTracks(expanded));
    }

    @Test
    public void aPlayWaitingForTheBundledPlaylistGetsItsExpandedTracks() {
        // Every source is reported as 60000 ms long with no preparation delay, so the player can
        // prepare any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (Class<? extends Service> manager : MANAGERS) {
            // A fresh player for each manager, destroyed at the end of the loop.
            AudioService player = Robolectric.buildService(AudioService.class).create().get();
            setCurrent(manager, bundledTemplate());
            // Asks for track index 1 of the bundled playlist and hands the player a PendingIntent
            // to the manager so it can request the playlist it is waiting for.
            player.onStartCommand(new Intent(player.getPlayAction(), null, app, AudioService.class)
                    .putExtra("com.zenrizo.dhevyreggaecover.extra.PLAYLIST_ID", "Audio553533/playlist_1")
                    .putExtra("com.zenrizo.dhevyreggaecover.extra.TRACK_INDEX", 1)
                    .putExtra("com.zenrizo.dhevyreggaecover.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(app, 0, new Intent(app, manager), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
            // Once the expand finishes, the waiting player takes the expanded tracks; index 1 is
            // zero-based, hence "Placeholder tone 2".
            assertEquals(asList("PLAYLIST_EXPANDED"), run(manager, expand(manager)));
            assertEquals(2, player.getCurrentPlaylist().size());
            assertEquals("Placeholder tone 2", player.getCurrentItem().title);
            player.onDestroy();
        }
    }

    @Test
    public void anExpandAfterACancelReportsOnlyTheCancel() {
        setCurrent(Audio553533_PlaylistManager.class, bundledTemplate());
        // The same service instance receives the cancel through onStartCommand and then handles
        // the expand.
        Service manager = Robolectric.buildService(Audio553533_PlaylistManager.class).create().get();
        manager.onStartCommand(request(Audio553533_PlaylistManager.class, "CANCEL"), 0, 1);
        // The expand reports only the cancel error, with no PLAYLIST_EXPANDED.
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), run(manager, expand(Audio553533_PlaylistManager.class)));
        // The cancel status persists, so readStatus reports it after the request.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(Audio553533_PlaylistManager.class));
    }

    @Test
    public void loadOfAMissingFileOrOnePastItsMaxAgeIsNotLoaded() {
        for (Class<? extends Service> manager : MANAGERS) {
            // A missing file is reported as not loaded with NOT_FOUND, and that status can be read
            // back.
            assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(manager, load(manager, "missing.json")));
            assertEquals(PlaylistStatus.NOT_FOUND, readStatus(manager));

            setCurrent(manager, buildAudio553356());
            run(manager, request(manager, "SAVE"));
            // Moves the saved file's last-modified time back two days (2 × 86400000 ms);
            // setLastModified returns false if the time could not be set, which fails the test.
            assertTrue(app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            // Without a max age a day is the limit.
            assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(manager, request(manager, "LOAD")));
            assertEquals(PlaylistStatus.STALE, readStatus(manager));
        }
    }

    @Test
    public void saveThenLoadRoundTripsTheCurrentPlaylist() {
        for (Class<? extends Service> manager : MANAGERS) {
            Playlist saved = buildAudio553356();
            assertEquals(2, saved.size());
            // Set after building so the round trip also covers a field that does not come from the
            // arrays.
            saved.info = "Placeholder info";
            setCurrent(manager, saved);
            assertEquals(asList("PLAYLIST_SAVED"), run(manager, request(manager, "SAVE")));

            // Clears the playlist so the loaded copy can only come from the file.
            setCurrent(manager, null);
            assertEquals(asList("PLAYLIST_LOADED"), run(manager, load(manager, FILE)));
            // The playlist is read from whichever manager's static state this iteration uses.
            Playlist loaded = manager == Audio553356_PlaylistManager.class
                    ? Audio553356_PlaylistManager.getCurrentPlaylist() : Audio553533_PlaylistManager.getCurrentPlaylist();
            assertTrue(loaded.hasSameTracks(saved));
            assertEquals(saved.getItem(1).description, loaded.getItem(1).description);
            // Compares the playlist-level fields as lists so one assertion covers all five.
            assertEquals(asList(saved.id, saved.folder, saved.info, saved.shuffleMode, saved.repeatMode),
                    asList(loaded.id, loaded.folder, loaded.info, loaded.shuffleMode, loaded.repeatMode));
        }
    }

    @Test
    public void onlyTheArraysWithAPlaylistEntryAreExpandable() {
        // Only the Audio553533 arrays hold an entry of playlist type, so only they can be
        // expanded.
        assertTrue(Playlist.isExpandable(app, R.array.Audio553533_track_types, R.array.Audio553533_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio553356_track_types, R.array.Audio553356_track_files));
    }

    @Test
    public void aPlsAtAUrlListsStreamsAndFilesResolvedAgainstIt() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.pls", exchange -> {
            // Entry 1 is an absolute stream URL with a title and length -1; entry 2 is a relative
            // path with length 120 and no title.
            byte[] body = ("[playlist]\nFile1=http://stream.invalid/live\nTitle1=Live\nLength1=-1\n"
                    + "File2=songs/song.mp3\nLength2=120\nNumberOfEntries=2\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The base ends in "/", so "songs/song.mp3" resolves to base + "songs/song.mp3".
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // The arrays give file, title, description and type per entry; type "playlist" makes
            // the one entry a PLS to fetch and expand.
            Playlist playlist = new Playlist.PlaylistExpander("id", "Radio").expand(new String[] {base + "radio.pls"},
                    new String[] {"Radio"}, new String[] {"Listed"}, new String[] {"playlist"}).getPlaylist();
            assertEquals(2, playlist.size());
            AudioItem live = playlist.getItem(0);
            AudioItem song = playlist.getItem(1);
            // An entry with length -1 and its own title becomes a STREAM with that title.
            assertEquals(asList("Live", "http://stream.invalid/live", AudioItem.Source.STREAM),
                    asList(live.title, live.url, live.source));
            // An entry without a title takes the array's title and description, and its path is
            // resolved against the PLS URL as a FILE.
            assertEquals(asList("Radio", base + "songs/song.mp3", AudioItem.Source.FILE, "Listed"),
                    asList(song.title, song.url, song.source, song.description));
        } finally {
            server.stop(0);
        }
    }

    /** The Audio553533 screen's playlist as its arrays list it: one entry, its bundled .m3u file. */
    private Playlist bundledTemplate() {
        // An expander given only the playlist path, so the built playlist holds just the bundled
        // playlist entry.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.playlistPath = "Audio553533/playlist_1";
        return template.build();
    }

    private Intent expand(Class<? extends Service> manager) {
        // Attaches the Audio553533 resource arrays the manager reads the tracks from.
        return request(manager, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio553533_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio553533_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio553533_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio553533_track_types);
    }

    /** The Audio553356 screen's playlist, built at once from its arrays. */
    private Playlist buildAudio553356() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistPath = "Audio553356/playlist_0";
        // withResources returns the expander to use, so the result is kept before the modes are
        // set.
        expander = expander.withResources(app, R.array.Audio553356_track_files, R.array.Audio553356_track_titles,
                R.array.Audio553356_track_descriptions, R.array.Audio553356_track_types);
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.build();
    }

    private static String prefix(Class<? extends Service> manager) {
        // The two managers expose their prefix under different method names.
        return manager == Audio553356_PlaylistManager.class
                ? Audio553356_PlaylistManager.getActionPrefix() : Audio553533_PlaylistManager.getPrefix();
    }

    private Intent request(Class<? extends Service> manager, String action) {
        // Action is prefix + "action." + name, and the filename extra is always
        // test_playlist.json.
        return new Intent(prefix(manager) + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent load(Class<? extends Service> manager, String filename) {
        return manager == Audio553356_PlaylistManager.class
                ? Audio553356_PlaylistManager.createLoadIntent(app, filename)
                : Audio553533_PlaylistManager.createLoadIntent(app, filename);
    }

    private static void setCurrent(Class<? extends Service> manager, Playlist playlist) {
        if (manager == Audio553356_PlaylistManager.class) {
            Audio553356_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio553533_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private PlaylistStatus readStatus(Class<? extends Service> manager) {
        return manager == Audio553356_PlaylistManager.class
                ? Audio553356_PlaylistManager.readStatus(app) : Audio553533_PlaylistManager.readStatus(app);
    }

    /** Handles the request on the test's thread, as the manager's worker would, then delivers its broadcasts. */
    private List<String> run(Class<? extends Service> manager, Intent intent) {
        // create() runs onCreate; the same intent is then handled directly.
        return run(Robolectric.buildService(manager, intent).create().get(), intent);
    }

    private List<String> run(Service service, Intent intent) {
        // Clearing first limits the result to this request's broadcasts; the same list is
        // returned, so callers compare it before the next run.
        received.clear();
        if (service instanceof Audio553356_PlaylistManager) {
            ((Audio553356_PlaylistManager) service).onHandleIntent(intent);
        } else {
            ((Audio553533_PlaylistManager) service).onHandleIntent(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }
}
