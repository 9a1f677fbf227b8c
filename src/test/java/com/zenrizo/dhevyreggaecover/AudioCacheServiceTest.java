/*
 * Tests AudioCacheService by calling onStartCommand with its AudioCache actions and checking the
 * cache entries, the files on disk and the local broadcasts it sends. Work the service hands to
 * started services is run inline by runStartedServices, which calls each one's onHandleIntent and
 * then idles the main looper. A local HTTP server answers only /song.mp3, so any other path gives
 * a 404 for the error cases. Cache maps are named by file: selectCache switches maps, and tests
 * reload saved maps with AudioCacheMap.load to check what reached disk. Every service a test
 * creates is destroyed in tearDown, and the receiver is unregistered there.
 */
package com.zenrizo.dhevyreggaecover;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by the service's actions, broadcasts and extras.
     */
    private static final String P = "com.zenrizo.dhevyreggaecover.";
    /**
     * Any bytes do; the test only compares the downloaded file with them byte for byte.
     */
    private static final byte[] SONG = "ID3 not really an mp3, but bytes to keep".getBytes();

    /**
     * Every cache broadcast heard during the test, in arrival order; received() searches it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /** LocalBroadcastManager is one for the whole run: services left alive would hear later tests. */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A mounted state lets the service use the external cache directory, where the download
        // test expects the files to land.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileDeleteTask's background part runs at once; its onPostExecute still goes through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Paths without a context get the server's own 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Writes exactly the declared length and closes the exchange, so the client reads a
        // complete body.
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        // Base URL for the port the system picked; tests append paths to it.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // A broadcast that carries the default category matches a filter only if the filter lists
        // that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> service : services) {
            // Destroying each service created here keeps it from reacting to later tests' intents.
            service.destroy();
        }
        // The shared manager would otherwise keep this receiver, and its list, alive into later
        // tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private ServiceController<AudioCacheService> newService() {
        // create() alone leaves the service unstarted; tests drive it by calling onStartCommand.
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
        services.add(service);
        return service;
    }

    /** Runs each started service's job as its IntentService worker would, then the main looper. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        // The queue empties as intents are taken, and intents started while one runs are appended,
        // so chains of work finish before this returns.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Every started service must declare onHandleIntent itself, or getDeclaredMethod
            // throws and the test fails.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Each job gets a fresh service built with its intent, as a worker would have.
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            // The job runs synchronously on the test thread, so the download has finished once
            // this returns.
            onHandleIntent.invoke(controller.get(), intent);
            // Destroyed right after its job, then the looper runs what the job posted, such as
            // broadcasts.
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void start(AudioCacheService service, String action, String uri) {
        // Every action here is keyed by the FROM_URI extra; start id 1 is used throughout.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri), 0, 1);
    }

    private Intent received(String action, String key, String value) {
        for (Intent intent : broadcasts) {
            // The first broadcast with this action whose given extra equals the value wins; null
            // means none matched.
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action) && value.equals(intent.getStringExtra(P + "extra." + key))) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void downloadStoresTheFileAndSavesTheCache() throws Exception {
        AudioCacheService service = newService().get();
        // Names the file this service's cache map is saved to and loaded from.
        service.selectCache("download.dat");
        String url = base + "/song.mp3";
        start(service, "DOWNLOAD", url);
        runStartedServices();

        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.cached);
        File file = new File(service.getCacheFilePath(item.fileName));
        // Downloads go into an "audio" folder under the external cache directory.
        assertEquals(new File(app.getExternalCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertNotNull(received("DOWNLOADED", "FROM_URI", url));
        // A successful download also saves the map, announced with the map's file name.
        assertNotNull(received("SAVED", "FILENAME", "download.dat"));
        // Reading the map back from disk shows the saved entry, not just the one in memory.
        AudioCacheMap saved = AudioCacheMap.load(app, "download.dat");
        assertTrue(saved.isCached(url));
        assertEquals(item.fileName, saved.getFileName(url));
    }

    @Test
    public void aDownloadFinishingAfterTheCacheChangedIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService service = newService().get();
        service.selectCache("before.dat");
        String url = base + "/song.mp3";
        start(service, "DOWNLOAD", url);
        // The map is switched after the download is queued but before it runs; the result must
        // still go to before.dat.
        service.selectCache("after.dat");
        runStartedServices();

        // The current map, after.dat, never sees the URL.
        assertFalse(service.hasItem(url));
        AudioCacheMap before = AudioCacheMap.load(app, "before.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, before.getStatus(url));
        assertTrue(new File(before.getPath(url)).exists());
        assertNotNull(received("DOWNLOADED", "FROM_URI", url));
    }

    @Test
    public void aFailedDownloadEndsInErrorWithTheUriAndMessage() throws Exception {
        AudioCacheService service = newService().get();
        // No handler serves this path, so the server answers 404.
        String url = base + "/missing.mp3";
        start(service, "DOWNLOAD", url);
        runStartedServices();

        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        Intent error = received("ERROR", "FILE", url);
        assertNotNull(error);
        // The error broadcast names the URI under FILE and carries a message that includes the
        // status code.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void aCancelQueuedBehindItsDownloadIsNotTakenForADownload() throws Exception {
        AudioCacheService service = newService().get();
        String url = base + "/song.mp3";
        start(service, "DOWNLOAD", url);
        // The cancel arrives before the queued download runs; the test asserts that handling it
        // does not end the item in error.
        service.cancelDownload(url);
        runStartedServices();

        assertNotEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertNull(received("ERROR", "FILE", url));
    }

    @Test
    public void aCachedFileIsFoundByASecondDownloadWithNoNotificationAndRemovedByDelete() throws Exception {
        AudioCacheService service = newService().get();
        String url = base + "/song.mp3";
        start(service, "DOWNLOAD", url);
        runStartedServices();
        File file = new File(service.getPath(url));
        assertTrue(file.exists());
        // The service leaves the foreground once the download is done.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second download of a cached URL is answered at once: the item turns READY and no
        // service is started.
        start(service, "DOWNLOAD", url);
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        start(service, "DELETE", url);
        // The delete runs its background part inline, but its completion is posted, so the looper
        // must run before checking.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertNotNull(received("DELETED", "FROM_URI", url));
    }

    @Test
    public void aSavedCacheIsLoadedByTheNextServiceAndAnotherIsMergedIn() throws Exception {
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        ServiceController<AudioCacheService> first = newService();
        first.get().selectCache("one.dat");
        // Each entry goes into whichever map is selected when it is set: a into one.dat, b into
        // two.dat.
        first.get().setItemStatus(a, CacheItem.Status.READY);
        first.get().selectCache("two.dat");
        first.get().setItemStatus(b, CacheItem.Status.QUEUED);
        // Removed from the list so tearDown does not destroy it again; the queue is then drained
        // to run whatever the destroy started.
        services.remove(first);
        first.destroy();
        runStartedServices();
        // A new process starts with no maps in memory.
        AudioCacheService.putCacheMap("one.dat", null);
        // Both maps are cleared, so the next service has to read them from their files.
        AudioCacheService.putCacheMap("two.dat", null);

        AudioCacheService next = newService().get();
        // Selecting one.dat loads it from disk, so it has a but not b.
        next.selectCache("one.dat");
        runStartedServices();
        assertEquals(CacheItem.Status.READY, next.getItem(a).status);
        assertFalse(next.hasItem(b));

        // Merging two.dat adds its entries while keeping a's, and removes the merged file
        // afterwards.
        next.mergeCache("two.dat");
        runStartedServices();
        assertEquals(CacheItem.Status.READY, next.getItem(a).status);
        assertEquals(CacheItem.Status.QUEUED, next.getItem(b).status);
        assertFalse(app.getFileStreamPath("two.dat").exists());
    }

    @Test
    public void saveCacheNamingAnotherFileWritesThatFilesOwnEntries() throws Exception {
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        AudioCacheService service = newService().get();
        service.selectCache("other.dat");
        service.setItemStatus(b, CacheItem.Status.READY);
        service.selectCache("current.dat");
        service.setItemStatus(a, CacheItem.Status.READY);
        runStartedServices();

        // SAVE_CACHE naming other.dat while current.dat is selected must write other.dat's own
        // entries, so it holds b but not a.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "other.dat"), 0, 1);
        runStartedServices();
        AudioCacheMap other = AudioCacheMap.load(app, "other.dat");
        assertTrue(other.hasItem(b));
        assertFalse(other.hasItem(a));
    }
}
