/*
 * Checks that AudioCacheService writes its cache map to a named file in the app's files directory
 * and reads it back. Each test sends SAVE_CACHE or LOAD_CACHE intents or calls requestLoad, then
 * reads the AudioCache broadcasts that ServiceHost records. Every test starts from one seeded
 * item, and each wait must settle in time. A second ServiceHost gives a new service instance whose
 * only link to the first is the saved file.
 */
package com.torvevio.lartiste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Saving and loading the map through AudioCacheService, AudioCacheSaver and AudioCacheLoader. */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {

    private static final String U = "http://host/a.mp3";

    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void start() {
        host = new ServiceHost();
        service = host.bind().getService();
        // Seeds U as a downloaded, complete 5-byte item, so a save has content and later checks
        // can see whether it survived.
        service.setSizeAndStatus(U, 5, CacheStatus.DOWNLOADED);
        service.setPath(U, "/cache/a.mp3");
        service.setComplete(U, true);
    }

    /** Sends SAVE_CACHE or LOAD_CACHE for fileName and waits for its outcome. */
    private static void send(ServiceHost host, String action, String fileName) {
        host.send(action, "FILENAME", fileName);
        // Returns true only once no worker outcome, pool task, looper message or started service
        // is pending, so a stalled save or load fails the test.
        assertTrue(host.settle(5000));
    }

    @Test
    public void saveWritesTheMapAndLoadBringsItBackInANewService() {
        send(host, "SAVE_CACHE", "mine");
        assertTrue(new File(host.app.getFilesDir(), "mine").length() > 0);
        assertEquals(List.of("mine"), host.received("SAVED", "FILENAME"));
        host.destroy();

        ServiceHost second = new ServiceHost();
        send(second, "LOAD_CACHE", "mine");
        assertEquals(List.of("mine"), second.received("LOADED", "FILENAME"));
        assertEquals("status=DOWNLOADED complete=true path=/cache/a.mp3 size=5",
                ServiceHost.describe(second.service.getItem(U)));
        second.service.setStatus(U, CacheStatus.READY);
        second.pump();
        // Loading itself emitted no STATUS_CHANGE, so the single READY shows the loaded map still
        // reports changes through the service.
        assertEquals(List.of("READY"), second.received("STATUS_CHANGE", "STATUS"));
    }

    @Test
    public void loadWithNoNameUsesTheDefaultFileAndACorruptFileLeavesTheMap() throws Exception {
        Files.write(new File(host.app.getFilesDir(), "bad").toPath(), "not a cache map".getBytes());
        send(host, "LOAD_CACHE", "bad");
        // An unreadable file gives one ERROR broadcast, and U staying cached shows that the
        // previous map was kept.
        assertEquals(List.of(""), host.received("ERROR", "FILE"));
        assertTrue(service.isCached(U));

        // A null FILENAME falls back to the default name, which also becomes the service's current
        // file.
        send(host, "LOAD_CACHE", null);
        assertEquals(List.of("com.torvevio.lartiste_cache.dat"), host.received("LOADED", "FILENAME"));
        assertEquals("com.torvevio.lartiste_cache.dat", service.cacheFileName);
    }

    @Test
    public void requestLoadSwitchesBetweenFiles() {
        service.requestLoad("one");
        assertTrue(host.settle(5000));
        // Marks U again so the map saved as "one" when the service switches away holds U, whatever
        // loading "one" produced.
        service.setComplete(U, true);
        service.requestLoad("two");
        assertTrue(host.settle(5000));
        assertFalse(service.contains(U));
        service.requestLoad("one");
        assertTrue(host.settle(5000));
        assertTrue(service.isCached(U));
        service.requestLoad("one");
        // Asking for the file that is already loaded starts no further service.
        assertNull(shadowOf(host.app).getNextStartedService());

        AudioCacheMap stray = new AudioCacheMap();
        stray.setComplete("stray", true);
        // LOADED and SAVED broadcasts naming a file the service did not ask for are ignored: the
        // stray item is not merged, and no SAVED for "other" is relayed.
        host.app.sendBroadcast(new Intent(ServiceHost.PREFIX + "AudioCacheLoader.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(ServiceHost.PREFIX + "extra.FILENAME", "other")
                .putExtra(ServiceHost.PREFIX + "extra.AUDIO_CACHE", stray));
        host.app.sendBroadcast(new Intent(ServiceHost.PREFIX + "AudioCacheSaver.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(ServiceHost.PREFIX + "extra.FILENAME", "other"));
        host.pump();
        assertFalse(service.contains("stray"));
        // Each switch saves the file it leaves, and no SAVED comes for the default file left by
        // the first switch.
        assertEquals(List.of("one", "two"), host.received("SAVED", "FILENAME"));
        assertEquals(List.of("one", "two", "one"), host.received("LOADED", "FILENAME"));
    }

    @Test
    public void destroySavesTheLoadedMap() {
        service.requestLoad("kept");
        assertTrue(host.settle(5000));
        service.setComplete(U, true);
        // Destroying the service saves its current file, "kept", with U marked complete.
        host.destroy();

        ServiceHost second = new ServiceHost();
        send(second, "LOAD_CACHE", "kept");
        assertTrue(second.service.isCached(U));
    }
}
