/*
 * Exercises FileDownloader inside Robolectric against a real HTTP server on the loopback
 * interface. setUp starts the server with an audio path and an HTML path, then registers a local
 * receiver that records every DOWNLOADING, DOWNLOADED and ERROR broadcast in arrival order. Each
 * test builds a request through download, which runs onHandleIntent on the test thread and then
 * idles the main looper so the queued broadcasts reach the list before assertions read the last
 * one. The hits counter lets a test prove the audio path was never requested.
 */
package com.zenrizo.dhevyreggaecover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Served as the audio body with its length as Content-Length, so the saved file must match it
     * byte for byte.
     */
    private static final byte[] BODY = "not really audio, but bytes".getBytes();

    private HttpServer server;
    /**
     * Only the audio handler increments this, so zero after a download means the audio URL was
     * never fetched; JUnit builds a new instance per test, so each test starts at zero.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private final List<Intent> broadcasts = new ArrayList<>();
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            hits.incrementAndGet();
            // "audio/mpeg" is not in the rejected list the requests carry, so this path downloads
            // normally.
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.createContext("/page.html", exchange -> {
            byte[] page = "<html></html>".getBytes();
            // The ERROR test relies on this header being rejected by the bare "text/html" entry
            // even though it carries a charset parameter.
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        // Destinations are placed in the application's cache directory.
        dir = RuntimeEnvironment.getApplication().getCacheDir();
        IntentFilter filter = new IntentFilter();
        // Example: "ERROR" becomes "com.zenrizo.dhevyreggaecover.FileDownloader.broadcast.ERROR".
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ERROR"}) {
            filter.addAction("com.zenrizo.dhevyreggaecover.FileDownloader.broadcast." + action);
        }
        // An intent carrying CATEGORY_DEFAULT matches only if the filter lists that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void download(String path, File to, boolean overwrite) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, url(path));
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getAbsolutePath());
        intent.putExtra(FileDownloader.EXTRA_OVERWRITE, overwrite);
        // Only "text/html" is rejected; the list is wrapped in an ArrayList so it can be stored as
        // an extra.
        intent.putExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Collections.singletonList("text/html")));
        // An extra unknown to the downloader, used to check that the result broadcast carries the
        // request's extras back.
        intent.putExtra("com.zenrizo.dhevyreggaecover.extra.KEY", "caller's own extra");
        // create() runs the service's onCreate; onHandleIntent is then called directly so the work
        // runs synchronously here instead of on a worker thread.
        FileDownloader service = Robolectric.buildService(FileDownloader.class, intent).create().get();
        service.onHandleIntent(intent);
        // Broadcasts are queued on the main looper; idling delivers them to the receiver before
        // the test reads the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last() {
        // Throws IndexOutOfBoundsException when nothing was broadcast, which also fails the test.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void downloadsTheFileAndBroadcastsDownloadedWithTheRequestExtras() throws Exception {
        File to = new File(dir, "track.mp3");
        // Overwrite is on, so any file from an earlier test is replaced.
        download("/track.mp3", to, true);

        assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
        assertEquals("com.zenrizo.dhevyreggaecover.FileDownloader.broadcast.DOWNLOADED", last().getAction());
        assertEquals(to.getAbsolutePath(), last().getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(url("/track.mp3"), last().getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertEquals("caller's own extra", last().getStringExtra("com.zenrizo.dhevyreggaecover.extra.KEY"));
    }

    @Test
    public void aDirectoryAsDestinationGetsTheNameOfTheSourceFile() throws Exception {
        File to = new File(dir, "track.mp3");
        // Deleting first means the read below proves this download created the file; the
        // destination passed is the directory, and the expected name comes from the URL's last
        // path segment.
        to.delete();
        download("/track.mp3", dir, true);

        assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
        assertEquals(to.getAbsolutePath(), last().getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    @Test
    public void anUnacceptableContentTypeEndsInErrorAndNoFile() {
        File to = new File(dir, "page.mp3");
        // The destination name ends in .mp3, but the served type decides: the HTML response is
        // rejected and no file is left behind.
        download("/page.html", to, true);

        assertEquals("com.zenrizo.dhevyreggaecover.FileDownloader.broadcast.ERROR", last().getAction());
        assertEquals(url("/page.html"), last().getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertFalse(to.exists());
    }

    @Test
    public void anExistingFileIsNotFetchedAgainWithoutOverwrite() throws Exception {
        File to = new File(dir, "kept.mp3");
        Files.write(to.toPath(), "kept".getBytes());
        // With overwrite off and the file present, no request is made, the contents stay "kept",
        // and DOWNLOADED is still broadcast.
        download("/track.mp3", to, false);

        assertEquals(0, hits.get());
        assertArrayEquals("kept".getBytes(), Files.readAllBytes(to.toPath()));
        assertEquals("com.zenrizo.dhevyreggaecover.FileDownloader.broadcast.DOWNLOADED", last().getAction());
    }
}
