package men.couinati.aghanihazina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest {
    /**
     * Prefixes that start() and the assertions join with names such as "DOWNLOAD" or "FROM_URI" to
     * form the intent actions, broadcast actions and extra keys.
     */
    private static final String ACTION = "men.couinati.aghanihazina.AudioCache.action.";
    private static final String BROADCAST = "men.couinati.aghanihazina.AudioCache.broadcast.";
    private static final String EXTRA = "men.couinati.aghanihazina.extra.";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * startServer takes the service from this same Host, so intents that start() routes reach the
     * instance the tests query.
     */
    private final Host host = new Host();
    /**
     * Holds /slow replies after their first 10 bytes; stopServer counts it down as well, so no
     * handler thread stays waiting its full 10 s after a test.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    /** The bytes served for an mp3 path. */
    private static byte[] body(final String path) {
        // Depends on the path so each file can be checked against what was served; for
        // "/songs/one.mp3" it is 26 characters repeated 100 times, 2600 bytes.
        return ("mp3 data of " + path).repeat(100).getBytes(StandardCharsets.UTF_8);
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back into base below; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = body(path);
            // Only /page replies carry an HTML type; with a 200 status, /page.mp3 is how the error
            // test gets a download whose content type is wrong.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/broken")) {
                // promises more than it sends, then drops the connection
                exchange.sendResponseHeaders(200, body.length * 2L);
                exchange.getResponseBody().write(body);
                exchange.getResponseBody().flush();
                // Throwing here ends the exchange after half the declared Content-Length, so the
                // client sees a truncated body.
                throw new IOException("connection dropped");
            } else {
                exchange.sendResponseHeaders(200, body.length);
                final OutputStream out = exchange.getResponseBody();
                // The first 10 bytes are flushed on their own so the client is already receiving
                // when a /slow reply pauses.
                out.write(body, 0, 10);
                out.flush();
                if (path.startsWith("/slow")) {
                    try {
                        // The timeout lets the handler finish even if no test releases it.
                        slowRelease.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that catching the exception cleared.
                        Thread.currentThread().interrupt();
                    }
                }
                out.write(body, 10, body.length - 10);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        service = host.service(AudioCacheService.class);
    }

    @After
    public void stopServer() {
        // Counting down first frees any handler still held in await, so stop(0) does not leave it
        // blocked.
        slowRelease.countDown();
        server.stop(0);
    }

    private void start(final String action, final String extra, final String value) throws Exception {
        // Under Robolectric startService only records the intent; route() then delivers it to the
        // service's onStartCommand.
        application.startService(new Intent(application, AudioCacheService.class).setAction(ACTION + action).putExtra(EXTRA + extra, value));
        host.route();
    }

    private boolean awaitStatus(final String uri, final CacheStatus status) throws Exception {
        // Host.await routes intents, idles the main looper and rechecks every 10 ms for up to 10
        // s; a false return makes the calling assertTrue fail.
        return host.await(() -> service.getStatus(uri) == status);
    }

    private AudioCacheMap readSaved(final String filename) throws Exception {
        try (DataInputStream in = new DataInputStream(application.openFileInput(filename))) {
            return AudioCacheMap.read(in);
        }
    }

    @Test
    public void downloadsGoQueuedDownloadingDownloadedThenAreAlreadyInCache() throws Exception {
        final String one = base + "/songs/one.mp3";
        final String two = base + "/songs/two.mp3";
        final List<String> heard = new ArrayList<>();
        // Listener events from the two downloads can interleave, so each URI's events are filtered
        // out before being compared in order.
        service.setListener((uriString, status) -> heard.add(uriString + " " + status));

        start("DOWNLOAD", "FROM_URI", one);
        start("DOWNLOAD", "FROM_URI", two);
        // With && the second wait only runs once the first has succeeded.
        assertTrue(awaitStatus(one, CacheStatus.DOWNLOADED) && awaitStatus(two, CacheStatus.DOWNLOADED));

        for (final String uri : new String[] {one, two}) {
            assertEquals(List.of(uri + " QUEUED", uri + " DOWNLOADING", uri + " DOWNLOADED"), heard.stream().filter(s -> s.startsWith(uri + " ")).toList());
            // Cutting base off the URI gives back the request path, e.g. "/songs/one.mp3", whose
            // body the saved file must match byte for byte.
            assertArrayEquals(body(uri.substring(base.length())), Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        }
        assertNotNull(host.lastBroadcast(BROADCAST + "DOWNLOADING"));
        // lastBroadcast searches from the newest, so this expects the download of two, queued
        // second, to be the last to finish.
        assertEquals(two, host.lastBroadcast(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));

        start("DOWNLOAD", "FROM_URI", one);
        assertEquals(one, host.lastBroadcast(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void failedDownloadsEndInErrorAndLeaveNoFile() throws Exception {
        // Three ways to fail: a wrong content type, a 404 and a body cut short.
        for (final String path : new String[] {"/page.mp3", "/missing.mp3", "/broken.mp3"}) {
            start("DOWNLOAD", "FROM_URI", base + path);
            assertTrue(path, awaitStatus(base + path, CacheStatus.ERROR));
            assertFalse(path, new File(service.getFilePath(base + path)).exists());
        }
        assertNotNull(host.lastBroadcast(BROADCAST + "ERROR"));

        // the downloader never overwrites a file that stands at its path
        final String uri = base + "/songs/three.mp3";
        // The status is set to QUEUED by hand and FileDownloader is started directly with both
        // extras, so the one-byte file already stands at TO_PATH; the intent reaches
        // FileDownloader on the first route inside awaitStatus.
        final String toPath = service.createFilePath(uri);
        new File(toPath).getParentFile().mkdirs();
        Files.write(new File(toPath).toPath(), new byte[] {1});
        service.setStatus(uri, CacheStatus.QUEUED);
        application.startService(new Intent(application, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", toPath));
        assertTrue(awaitStatus(uri, CacheStatus.ERROR));
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(new File(toPath).toPath()));
    }

    @Test
    public void cancelDownloadStopsItAndRemovesThePartWritten() throws Exception {
        final String uri = base + "/slow.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        // DOWNLOADING is reached while the server holds the body after 10 bytes.
        assertTrue(awaitStatus(uri, CacheStatus.DOWNLOADING));

        // Cancel is routed before the server is released; releasing first could let the download
        // complete as DOWNLOADED.
        service.cancelDownload(uri);
        host.route();
        slowRelease.countDown();
        assertTrue(awaitStatus(uri, CacheStatus.CANCELLED));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        final String uri = base + "/songs/one.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        assertTrue(awaitStatus(uri, CacheStatus.DOWNLOADED));
        final String path = service.getFilePath(uri);

        start("DELETE", "FROM_URI", uri);
        assertTrue(awaitStatus(uri, CacheStatus.READY));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(path, host.lastBroadcast(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void savedCacheLoadsIntoAnotherServiceSwitchesAndSavesOnDestroy() throws Exception {
        final String one = base + "/songs/one.mp3";
        // The entry is filled in by hand, with the file marked as existing, so the save has
        // something to write.
        service.setFilePath(one, "/music/one.mp3");
        service.setFileExists(one, true);
        service.setStatus(one, CacheStatus.READY);
        start("SAVE_CACHE", "FILENAME", "first.dat");
        assertTrue(host.await(() -> host.lastBroadcast(BROADCAST + "SAVED") != null));

        // This second instance is not held by the Host, so its intents are passed to
        // onStartCommand directly; host.await still idles the looper that runs its work.
        final AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "first.dat"), 0, 1);
        assertTrue(host.await(() -> other.contains(one)));
        assertEquals("/music/one.mp3", other.getFilePath(one));
        assertTrue(other.isCached(one));
        assertEquals("first.dat", host.lastBroadcast(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));

        // switching saves the loaded cache first, then loads the other one, new and empty
        final String two = base + "/songs/two.mp3";
        other.setStatus(two, CacheStatus.READY);
        other.switchCache("second.dat");
        assertTrue(host.await(() -> "second.dat".equals(other.loadedFilename)));
        assertFalse(other.contains(one));
        assertTrue(readSaved("first.dat").contains(two));

        // The entry is added after the switch, so finding it in second.dat shows that onDestroy
        // saved the cache in use.
        other.setStatus(one, CacheStatus.READY);
        other.onDestroy();
        assertTrue(host.await(() -> {
            try {
                // Reading fails while second.dat is not yet written, so any exception counts as
                // not yet and polling goes on.
                return readSaved("second.dat").contains(one);
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    public void unreadableCacheFileLoadsAsError() throws Exception {
        try (FileOutputStream out = application.openFileOutput("bad.dat", 0)) {
            // Seven bytes that AudioCacheMap.read is expected to reject.
            out.write(new byte[] {0, 0, 0, 1, 0, 5, 'x'});
        }
        start("LOAD_CACHE", "FILENAME", "bad.dat");
        assertTrue(host.await(() -> host.lastBroadcast(BROADCAST + "ERROR") != null));
        // After the failed load the service must not stay in its loading state nor record bad.dat
        // as loaded.
        assertFalse(service.loading);
        assertEquals("", service.loadedFilename);
    }
}
