/*
 * Tests the audio cache service against an HTTP server on the loopback interface, which serves a
 * short sound at /a.ogg and a two-byte HTML page at /page. Each test sends action intents straight
 * to the service's onStartCommand. Then await runs every service that Robolectric recorded as
 * started and idles the main looper until a broadcast with the wanted name shows up in the shared
 * received list. Tests then check the cached file's bytes, the item state and the cache map stored
 * under a named file.
 */
package com.cynelia.fartsoundsprank;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra key that the cache reads or writes, such as FROM_URI, OVERWRITE,
     * TO_PATH and FILENAME.
     */
    private static final String EXTRA = "com.cynelia.fartsoundsprank.extra.";
    private static final String BROADCAST = "com.cynelia.fartsoundsprank.AudioCache.broadcast.";

    private HttpServer server;
    private String base;
    /**
     * Not final, so a test can change what /a.ogg returns; the handler reads this field on every
     * request.
     */
    private byte[] sound = {1, 2, 3, 4};
    /**
     * Filled by the receiver while the main looper is idled; await clears it once it finds a
     * match.
     */
    private final List<Intent> received = new ArrayList<>();
    // One running instance per service class, as on a device
    private final Map<String, Service> services = new HashMap<>();
    /**
     * The service under test; it is created but never started, and tests call its onStartCommand
     * directly.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which is read back when base is built;
        // backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/a.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // The declared length matches the bytes written, so the client reads exactly the sound
            // array.
            exchange.sendResponseHeaders(200, sound.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(sound);
            }
        });
        // Served as HTML, which the error test expects the cache to reject. /missing has no
        // context, so the server answers it with 404.
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p".getBytes(), 0, 2);
            }
        });
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addAction("com.cynelia.fartsoundsprank.AudioCacheLoader.broadcast.LOADED");
        // An intent filter matches only if every category of the intent is listed, so adding
        // DEFAULT also lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Delivers one action intent with flags 0 and start id 1. The same id is used on every call.
     */
    private void start(String action, String uri, boolean overwrite) {
        Intent intent = new Intent("com.cynelia.fartsoundsprank.AudioCache.action." + action);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "OVERWRITE", overwrite);
        cache.onStartCommand(intent, 0, 1);
    }

    // Runs the services the app started (Robolectric only records them) until the broadcast comes
    private Intent await(String name) throws Exception {
        // Polls for up to ten seconds of real time, sleeping 5 ms between rounds, because
        // downloads finish on other threads.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            Intent next;
            // Drains Robolectric's queue of started-service intents; an intent started by one of
            // these services is picked up in the same loop.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String cls = next.getComponent().getClassName();
                if (!services.containsKey(cls)) {
                    // Builds the service class named in the intent by reflection; later intents
                    // for that class reuse this instance.
                    services.put(cls, Robolectric.buildService(Class.forName(cls).asSubclass(Service.class)).create().get());
                }
                services.get(cls).onStartCommand(next, 0, 1);
            }
            // Runs the main-looper tasks still waiting, which is where queued local broadcasts
            // reach the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().endsWith(".broadcast." + name)) {
                    // Clears the whole list, including broadcasts that did not match, so the next
                    // await only sees newer ones.
                    received.clear();
                    return intent;
                }
            }
        }
        fail("no " + name + " broadcast, got " + received);
        // fail always throws; this return exists only to satisfy the compiler.
        return null;
    }

    private String download(String path) throws Exception {
        start("DOWNLOAD", base + path, false);
        await("DOWNLOADED");
        return base + path;
    }

    @Test
    public void downloadLandsInTheCacheOnceAndOverwriteFetchesAgain() throws Exception {
        String uri = download("/a.ogg");
        File file = new File(cache.getPath(uri));
        assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(uri).state);
        // After the download, the service must no longer be in the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second request without overwrite answers with the existing path and starts no download
        // service.
        start("DOWNLOAD", uri, false);
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // No download runs, so the service holds no foreground notification
        assertEquals(null, shadowOf(cache).getLastForegroundNotification());

        // New content on the server proves that the overwrite request fetched the file again
        // rather than keeping the old bytes.
        sound = new byte[] {5, 6};
        start("DOWNLOAD", uri, true);
        await("DOWNLOADED");
        assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void htmlOrFailingDownloadIsAnErrorAndNotDownloaded() throws Exception {
        // An HTML content type and a 404 response must both end in ERROR, leave the item in the
        // ERROR state and leave no file on disk.
        for (String path : new String[] {"/page", "/missing"}) {
            start("DOWNLOAD", base + path, false);
            await("ERROR");
            assertFalse(cache.isDownloaded(base + path));
            assertEquals(CacheItem.State.ERROR, cache.getItem(base + path).state);
            assertFalse(new File(cache.getPath(base + path)).exists());
        }
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String uri = download("/a.ogg");
        File file = new File(cache.getPath(uri));

        start("DELETE", uri, false);
        assertEquals(file.getPath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void theFirstCacheFileTakesOverTheMapInUse() throws Exception {
        String uri = download("/a.ogg");

        // No map is stored under this name yet, so the map in use is kept and registered under it.
        cache.changeCacheFile("first_cache.dat");

        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(uri).state);
        assertTrue(AudioCacheService.getCacheMap("first_cache.dat").isDownloaded(uri));
    }

    @Test
    public void savedCacheLoadsBackWithItsItemsAndStates() throws Exception {
        String uri = download("/a.ogg");
        // A made-up progress and a QUEUED item for a URI never fetched, to check that both survive
        // saving and loading.
        cache.setProgress(uri, 42);
        cache.setStatus(base + "/b.ogg", CacheItem.State.QUEUED);
        Intent save = new Intent("com.cynelia.fartsoundsprank.AudioCache.action.SAVE_CACHE");
        save.putExtra(EXTRA + "FILENAME", "test_cache.dat");
        cache.onStartCommand(save, 0, 1);
        await("SAVED");

        // A new process: nothing in memory, the file is read again
        AudioCacheService.putCacheMap("test_cache.dat", null);
        Intent load = new Intent("com.cynelia.fartsoundsprank.AudioCache.action.LOAD_CACHE");
        load.putExtra(EXTRA + "FILENAME", "test_cache.dat");
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.onStartCommand(load, 0, 1);
        // LOADED is the loader's broadcast, so await may have to run a started service before it
        // arrives.
        await("LOADED");

        // The loaded map is used only after the cache is switched to that file name.
        cache.changeCacheFile("test_cache.dat");
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(uri).state);
        assertEquals(42, cache.getItem(uri).progress);
        assertTrue(new File(cache.getPath(uri)).exists());
        assertEquals(CacheItem.State.QUEUED, cache.getItem(base + "/b.ogg").state);
    }
}
