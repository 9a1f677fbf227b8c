/*
 * Exercises the Audio553533 screen end to end under Robolectric, with real AudioService and
 * AudioCacheService instances created in setup and handed out as binders whenever the screen binds
 * to them. Every helper that causes work idles the main looper and then drains the started-service
 * queue by hand. AudioService and AudioCacheService get their intents through onStartCommand, and
 * every other started service runs its onHandleIntent through reflection. Actions sent to the
 * playlist manager are recorded in order, so tests can check whether a start loaded, expanded or
 * both. A local HTTP server, created on first use, serves remote tracks and stream metadata, and
 * tearDown destroys every screen still listed and stops the server.
 */
package com.zenrizo.dhevyreggaecover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screen Audio553533, started and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio553533Test {
    /**
     * Prefix of the playlist manager's actions; runStartedServices strips it, so an action ending
     * in "action.LOAD" is recorded as "LOAD".
     */
    private static final String MANAGER = "com.zenrizo.dhevyreggaecover.Audio553533.PlaylistManager.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Suffixes of the intents sent to Audio553533_PlaylistManager, in the order the queue
     * delivered them; tests clear it to look at one step only.
     */
    private final List<String> managerActions = new ArrayList<>();
    private HttpServer server;
    /**
     * Every screen a test started, so tearDown can destroy those still alive; a test that destroys
     * one itself removes it first to avoid destroying it twice.
     */
    private final List<ActivityController<Audio553533>> screens = new ArrayList<>();

    @Before
    public void bindServices() {
        // Storage is reported as mounted, so code that checks the storage state before using
        // external storage goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs inline on the calling thread, so its result is ready as
        // soon as the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Any data source the shadow player is given reports a 60000 ms duration and no
        // preparation delay, so every track, including served ones, can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The services are built directly rather than bound through the system, so the test holds
        // the same instances the screen talks to and can query them.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding with this START intent returns audioService's binder; the cache service is
        // matched by a plain component intent with no action.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.zenrizo.dhevyreggaecover.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    @After
    public void stopServices() {
        // The local broadcast manager outlives a test: no screen of this one may still listen.
        for (ActivityController<Audio553533> screen : screens) {
            // Destroying the screen lets it unregister its receivers before the next test's
            // services broadcast.
            screen.pause().stop().destroy();
        }
        // Services built with create() alone are never destroyed by a controller, so onDestroy is
        // called on them directly.
        audioService.onDestroy();
        cacheService.onDestroy();
        if (server != null) {
            // A zero delay closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** Runs the started services as Android would, until none is left. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        // Binding is recorded as a start too: a bind intent to the cache service has no action.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String className = intent.getComponent().getClassName();
            if (className.equals(Audio553533_PlaylistManager.class.getName())) {
                // Assumes every manager action starts with MANAGER; the recorded text is whatever
                // follows it.
                managerActions.add(intent.getAction().substring(MANAGER.length()));
            }
            if (className.equals(AudioService.class.getName())) {
                // Every intent uses start id 1; these tests never stop a service by its start id.
                audioService.onStartCommand(intent, 0, 1);
            } else if (className.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                // Only cache intents that carry an action are run; a bind recorded as a start has
                // none, and the next branch excludes it so it is not treated as an IntentService.
                cacheService.onStartCommand(intent, 0, 1);
            } else if (!className.equals(AudioCacheService.class.getName())) {
                // The other services are IntentServices: their worker runs the request.
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(className);
                // onHandleIntent is protected, so reflection opens it; it runs synchronously on
                // the test thread against a fresh instance built with the intent.
                Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(Robolectric.buildService(type, intent).create().get(), intent);
            }
            // Idling after each intent delivers broadcasts and posted callbacks before the next
            // queued intent runs, keeping the order a device would show.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ActivityController<Audio553533> start() throws Exception {
        // setup() drives the activity through create, start, resume and visible, so the screen
        // binds and asks for its playlist.
        ActivityController<Audio553533> controller = Robolectric.buildActivity(Audio553533.class).setup();
        screens.add(controller);
        // The looper runs first so bind callbacks and posted work can start the services that
        // runStartedServices then drains.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        return controller;
    }

    private static RecyclerView list(Audio553533 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Robolectric does not lay views out on its own, and without a layout the RecyclerView has
        // no child rows; a 480 by 800 frame is enough room for the rows these tests use.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static String rowTitle(Audio553533 activity, int row) {
        // The row index is a child index, which equals the adapter position only while the list is
        // unscrolled and every row fits.
        return ((TextView) list(activity).getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    /** Chooses a row's context menu entry of the given group. */
    private void contextItem(Audio553533 activity, int group, int row) throws Exception {
        // The item's id carries the row and its group picks the action; in these tests group 6
        // opens the info dialog, 12 downloads and 19 deletes.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    private static String dialogText(int id) {
        // Reads a view from whichever dialog was shown last, so call it right after the action
        // that opens the dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private String serve(String path, String type, byte[] body) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; a single server is shared by every path a
            // test serves.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // Each path gets its own handler that always answers 200 with the given body and content
        // type.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // With a zero length, as for the empty stream body, the JDK server switches to chunked
            // encoding and sends no bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Builds the full URL from the port the server actually received.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void aFirstStartExpandsThePlaylistAndTheNextLoadsTheSavedFile() throws Exception {
        // On the first run there is no saved playlist, so the screen asks the manager to load and
        // then to expand, and the expansion is written to the playlist file.
        ActivityController<Audio553533> controller = start();
        assertEquals("[LOAD, EXPAND]", managerActions.toString());
        assertTrue(new File(app.getFilesDir(), "Audio553533_playlist.json").exists());
        assertEquals(2, list(controller.get()).getAdapter().getItemCount());
        assertEquals("Placeholder tone 1", rowTitle(controller.get(), 0));
        // Removed from the list because it is destroyed here; the queue is then drained so
        // services started by the teardown run before the second start.
        screens.remove(controller);
        controller.pause().stop().destroy();
        runStartedServices();

        managerActions.clear();
        // The second start finds the saved file, so loading is enough and no expansion is sent.
        controller = start();
        assertEquals("LOAD", managerActions.get(0));
        assertFalse(managerActions.contains("EXPAND"));
        assertEquals(2, list(controller.get()).getAdapter().getItemCount());
    }

    @Test
    public void refreshExpandsAgainAndStopsItsSpinner() throws Exception {
        Audio553533 activity = start().get();
        managerActions.clear();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // While the refresh runs, the menu item shows an action view as its spinner; draining the
        // services completes the expansion and removes it.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.refresh));
        assertTrue(toolbar.getMenu().findItem(R.id.refresh).getActionView() != null);
        runStartedServices();
        assertEquals("[EXPAND]", managerActions.toString());
        assertEquals(null, toolbar.getMenu().findItem(R.id.refresh).getActionView());
        assertEquals(2, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void aTappedRowPlaysAndShuffleAndRepeatStayAcrossARecreate() throws Exception {
        ActivityController<Audio553533> controller = start();
        // Tapping row 1 starts playback of the second bundled track through AudioService.
        list(controller.get()).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        assertTrue(audioService.isPlaying());
        assertEquals("Placeholder tone 2", audioService.getCurrentItem().title);
        assertEquals("Placeholder tone 2", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());

        // Each indicator tap toggles a mode and names the new one in a toast: shuffle turns on,
        // and repeat goes from off to repeating the current song.
        controller.get().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        controller.get().findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        // After the recreate the repeat mode is read back, so the next tap steps from the current
        // song to all songs instead of starting over.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        controller.get().findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // The other screen reads the same stored modes: its shuffle is on, so a tap turns it off.
        ActivityController<Audio553356> other = Robolectric.buildActivity(Audio553356.class).setup();
        // Audio553356 is a different screen, and its single tap turning shuffle off proves the
        // mode set above was stored where both read it.
        other.get().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        other.pause().stop().destroy();
    }

    @Test
    public void aBundledTracksInfoShowsItsTitleAndDescription() throws Exception {
        Audio553533 activity = start().get();
        // Group 6 on row 0 opens the info dialog for the first bundled track.
        contextItem(activity, 6, 0);
        assertEquals("Placeholder tone 1", dialogText(R.id.title_text));
        assertEquals(app.getResources().getStringArray(R.array.Audio553533_track_descriptions)[0], dialogText(R.id.description_text));
    }

    @Test
    public void aRemoteTrackDownloadsToTheCacheAndIsDeletedAndAStreamShowsItsListeners() throws Exception {
        // Four marker bytes are enough for a download to produce a file that exists in the cache.
        byte[] audio = new byte[]{1, 2, 3, 4};
        String fileUrl = serve("/track.mp3", "audio/mpeg", audio);
        String streamUrl = serve("/live", "audio/mpeg", new byte[0]);
        // Stream metadata page; the test expects 12 and 9 in the listeners line and 128 as the
        // bitrate.
        serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Live Song</body></html>".getBytes());
        AudioItem file = new AudioItem("Remote track", fileUrl, "A file", AudioItem.Source.FILE);
        AudioItem stream = new AudioItem("Live stream", streamUrl, "A stream", AudioItem.Source.STREAM);
        // The playlist is written before the screen starts, so LOAD finds it and the rows come
        // from these two remote items.
        new Playlist.PlaylistLoader(new Playlist("Audio553533/playlist_1", "Remote", "Audio553533/playlist_1",
                Arrays.asList(file, stream))).write(app, "Audio553533_playlist.json");

        Audio553533 activity = start().get();
        assertEquals("Remote track", rowTitle(activity, 0));
        // Group 12 on row 0 downloads the file track; runStartedServices runs the download, so the
        // file is cached once the call returns.
        contextItem(activity, 12, 0);
        assertTrue(cacheService.isCached(fileUrl));
        File cached = new File(cacheService.getPath(fileUrl));
        assertTrue(cached.exists());

        // Group 19 on the same row removes both the cached file and the cache entry.
        contextItem(activity, 19, 0);
        assertFalse(cached.exists());
        assertFalse(cacheService.isCached(fileUrl));

        // Group 6 on row 1 opens the info dialog of the stream, which fetches the served metadata
        // page into its shoutcast text.
        contextItem(activity, 6, 1);
        String shoutcast = dialogText(R.id.shoutcast_text);
        assertTrue(shoutcast, shoutcast.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(shoutcast, shoutcast.contains(app.getString(R.string.metadata_bitrate, 128)));
    }
}
