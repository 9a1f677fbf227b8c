/*
 * Tests TrackInfoFetcher against a local HTTP server and TrackInfoAssetTask against Robolectric's
 * metadata shadow. setUp makes every task's background part run inline and serves statusPage at
 * /7.html on a free loopback port. fetch points the fetcher at that server's ";stream.mp3" address
 * and idles the main looper, so every callback has landed in calls by the time it returns. The
 * first test passes only if the fetcher requests /7.html from the stream address's host and port.
 */
package com.zenrizo.dhevyreggaecover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * The handler reads this field on each request, so each test sets it before calling fetch.
     */
    private String statusPage;
    /**
     * Holds every callback in arrival order: a ShoutcastInfo or TrackMetadata (possibly null) on
     * success, or an "address code" string on error.
     */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // The tasks' background part runs within execute; their results come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // Running the command on the calling thread means the background work is done
                // before execute returns.
                command.run();
            }
        });
        // Port 0 lets the system choose a free port, which fetch reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = statusPage.getBytes("UTF-8");
                // Sending the exact length gives a fixed-length body, and closing the stream ends
                // the exchange.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String fetch() {
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        new TrackInfoFetcher(new TrackInfoFetcher.Listener() {
            @Override
            public void onTrackInfo(ShoutcastInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String address, int errorCode) {
                calls.add(address + " " + errorCode);
            }
        }).execute(address);
        // The listener is called from results posted to the main looper, so nothing is recorded
        // until this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return address;
    }

    @Test
    public void fetcherReadsTheStatusLineOfTheStreamsServer() {
        // The status line's first six comma-separated numbers map in order to current, online,
        // peak, max, unique and bitrate. Everything after the sixth comma, including later commas,
        // becomes the name, with &amp; decoded to &.
        statusPage = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,30,100,9,128,Artist &amp; Band - Song, Live</body></html>";
        fetch();
        assertEquals(1, calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist & Band - Song, Live", info.getName());
    }

    @Test
    public void fetcherGivesErrorThenEmptyInfoForAPageThatIsNoStatusLine() {
        // The page contains a comma but no leading numeric fields. The fetcher reports error -3
        // for the address and then passes the shared empty instance, which is why assertSame is
        // used.
        statusPage = "<html><body>Not a status, page</body></html>";
        String address = fetch();
        assertEquals(2, calls.size());
        assertEquals(address + " -3", calls.get(0));
        assertSame(ShoutcastInfo.empty(), calls.get(1));
    }

    @Test
    public void assetTaskReadsTheBundledTracksTagsOrGivesNull() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        TrackMetadataListener listener = new TrackMetadataListener() {
            @Override
            public void onMetadata(TrackMetadata metadata) {
                calls.add(metadata);
            }
        };

        AssetFileDescriptor afd = app.getAssets().openFd("Audio553356/playlist_0/placeholder_tone_1.wav");
        // The shadow looks metadata up by descriptor, offset and length, so these tags are found
        // only if the task opens the same three values.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new TrackInfoAssetTask(listener).execute(afd);
        // No tags are registered for this second asset, so its callback receives null.
        new TrackInfoAssetTask(listener).execute(app.getAssets().openFd("Audio553356/playlist_0/placeholder_tone_2.wav"));
        shadowOf(Looper.getMainLooper()).idle();

        // Results are delivered in the order the tasks were executed: the tagged asset first, then
        // the untagged one.
        assertEquals(2, calls.size());
        TrackMetadata tags = (TrackMetadata) calls.get(0);
        assertNotNull(tags);
        assertEquals("Artist", tags.artist);
        assertEquals("Album", tags.album);
        assertEquals("1999", tags.year);
        assertNull(calls.get(1));
    }
}
