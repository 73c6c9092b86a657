/*
 * Drives real downloads from LocalServer through the service's DOWNLOAD and DELETE intents and
 * checks files on disk, entry state, broadcasts and the server's request counts. send waits for
 * each intent's outcome, so the asserted orders are fixed; the cancel test instead sends without
 * waiting and waits until the status becomes DOWNLOADING. Going offline clears Robolectric's
 * active network, so NetworkUtil.isConnected returns false.
 */
package com.torvevio.lartiste;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Downloads through AudioCacheService and the real FileDownloader, and deleting what they cached. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private LocalServer server;
    private ServiceHost host;
    private AudioCacheService service;
    private String a;
    private String b;

    @Before
    public void start() throws Exception {
        // A new server per test, so request counts start at zero and the port is fresh.
        server = new LocalServer();
        host = new ServiceHost();
        service = host.bind().getService();
        a = server.uri("a.mp3");
        b = server.uri("b.mp3");
    }

    @After
    public void stop() {
        // Runs even when a test fails, freeing the server's port and threads.
        server.stop();
    }

    /** Sends DOWNLOAD or DELETE for uri and waits for its outcome. */
    private void send(String action, String uri) {
        host.send(action, "FROM_URI", uri);
        // A false return means the 10 s wait ran out, which fails the test.
        assertTrue(host.settle(10000));
    }

    private void goOffline() {
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    private boolean onDisk(String uri) {
        // An unknown uri's path is empty and new File("") does not exist, so this is false for it.
        return new File(service.getFilePath(uri)).exists();
    }

    @Test
    public void downloadFetchesEachUriIntoItsOwnFile() throws Exception {
        send("DOWNLOAD", a);
        send("DOWNLOAD", b);

        assertArrayEquals(LocalServer.body("a.mp3"), Files.readAllBytes(new File(service.getFilePath(a)).toPath()));
        assertArrayEquals(LocalServer.body("b.mp3"), Files.readAllBytes(new File(service.getFilePath(b)).toPath()));
        assertNotEquals(service.getFilePath(a), service.getFilePath(b));
        assertTrue(service.isCached(b));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(b));
        // Each uri passes QUEUED, DOWNLOADING, DOWNLOADED before the next send starts, so the two
        // runs never interleave.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED", "QUEUED", "DOWNLOADING", "DOWNLOADED"),
                host.received("STATUS_CHANGE", "STATUS"));
        assertEquals(List.of(a, b), host.received("DOWNLOADING", "FROM_URI"));
        assertEquals(List.of(a, b), host.received("DOWNLOADED", "FROM_URI"));
        assertEquals(List.of(service.getFilePath(a), service.getFilePath(b)), host.received("DOWNLOADED", "TO_PATH"));
        // Extras come back as strings; autoplay was never asked for.
        assertEquals(List.of("false", "false"), host.received("DOWNLOADED", "AUTOPLAY"));
    }

    @Test
    public void aCachedFileIsServedWithoutARequestUntilItIsGone() {
        send("DOWNLOAD", a);
        // The second request finds the complete file and is answered ALREADY_IN_CACHE with status
        // READY, without reaching the server.
        send("DOWNLOAD", a);
        assertEquals(CacheStatus.READY, service.getStatus(a));
        assertEquals(List.of(service.getFilePath(a)), host.received("ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals(1, (int) server.requests.get("a.mp3"));

        // Removing the file by hand makes the next download go to the server again even though the
        // entry still says complete.
        assertTrue(new File(service.getFilePath(a)).delete());
        send("DOWNLOAD", a);
        assertEquals(2, (int) server.requests.get("a.mp3"));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(a));
        assertTrue(onDisk(a));
    }

    @Test
    public void failedDownloadsGiveErrorAndNoFile() {
        String missing = server.uri("missing.ogg");
        String page = server.uri("page.html");
        // missing.ogg is neither .mp3 nor page.html, so the server answers 404; page.html is
        // served as text/html and refused.
        send("DOWNLOAD", missing);
        send("DOWNLOAD", page);
        List<String> messages = host.received("ERROR", "FILE");
        assertTrue(messages.toString(), messages.get(0).contains("404") && messages.get(1).contains("text/html"));
        assertEquals(CacheStatus.ERROR, service.getStatus(missing));
        assertEquals(CacheStatus.ERROR, service.getStatus(page));
        assertFalse(onDisk(missing) || onDisk(page));

        // An empty uri and an offline download are refused at once: no entry is created and no
        // service is started.
        assertFalse(service.download("", false, false));
        goOffline();
        assertFalse(service.download(a, false, false));
        assertFalse(service.contains(a));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void cancelStopsARunningDownloadOnly() {
        String slow = server.uri("slow.mp3");
        host.send("DOWNLOAD", "FROM_URI", slow);
        // slow.mp3 takes about 10 s, so the cancel lands while the body is still being copied.
        assertTrue(host.await(() -> CacheStatus.DOWNLOADING == service.getStatus(slow), 5000));
        service.cancelDownload(slow);
        assertTrue(host.settle(5000));
        assertEquals(CacheStatus.CANCELLED, service.getStatus(slow));
        assertFalse(onDisk(slow));

        send("DOWNLOAD", a);
        // Cancelling a finished download starts nothing and leaves its status alone.
        service.cancelDownload(a);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(a));
    }

    @Test
    public void deleteRemovesTheCachedFileEvenOffline() {
        send("DOWNLOAD", a);
        String path = service.getFilePath(a);
        goOffline();
        // Deleting needs no network.
        send("DELETE", a);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(a));
        assertEquals(CacheStatus.READY, service.getStatus(a));
        assertEquals(List.of(a), host.received("DELETED", "FROM_URI"));
        assertEquals(List.of(path), host.received("DELETED", "TO_PATH"));
    }

    @Test
    public void deleteResetsAnEntryWhoseFileIsGoneAndRefusesTheRest() {
        send("DOWNLOAD", a);
        send("DOWNLOAD", b);
        assertTrue(new File(service.getFilePath(a)).delete());
        // The file was already gone, so the entry is reset at once and true is returned, with no
        // DELETED broadcast.
        assertTrue(service.deleteCachedFile(a));
        assertFalse(service.isCached(a));
        assertEquals(CacheStatus.READY, service.getStatus(a));

        // A uri that was never cached is refused and b is left as it was.
        assertFalse(service.deleteCachedFile(server.uri("never.mp3")));
        assertTrue(host.settle(5000));
        assertTrue(service.isCached(b) && onDisk(b));
        assertEquals(List.of(), host.received("DELETED", "FROM_URI"));
    }
}
