/*
 * Exercises the bound AudioCacheService through ServiceHost under Robolectric: receiver
 * registration, every setter and getter, the listener and STATUS_CHANGE broadcasts, behaviour
 * after destroy, and AudioCacheMap's file names and parcel round trip. Each test starts a fresh
 * host and binds before running, so service is the instance the binder returned.
 */
package com.torvevio.lartiste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Start, bind, and the cache map behind AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void start() {
        host = new ServiceHost();
        service = host.bind().getService();
    }

    /**
     * True when a receiver of the given class matches the prefixed action with the default
     * category, which every broadcast in these files carries.
     */
    private boolean registered(String action, Class<?> type) {
        for (BroadcastReceiver receiver : shadowOf(host.app).getReceiversForIntent(
                new Intent(ServiceHost.PREFIX + action).addCategory(Intent.CATEGORY_DEFAULT))) {
            if (type.isInstance(receiver)) {
                return true;
            }
        }
        return false;
    }

    /** Every read of the bound service for uri. */
    private String read(String uri) {
        // Fields are joined by single spaces, so an unknown uri yields "status=NONE complete=false
        // path= size=0 false false NONE  " with two trailing spaces for the empty path and file
        // name.
        return ServiceHost.describe(service.getItem(uri)) + " " + service.contains(uri) + " " + service.isCached(uri)
                + " " + service.getStatus(uri) + " " + service.getFilePath(uri) + " " + service.getFileName(uri);
    }

    @Test
    public void startRegistersTheReceiversAndBindingGivesTheService() {
        assertTrue(registered("FileDownloader.broadcast.DOWNLOADED", AudioCacheService$FileDownloaderReceiver.class));
        assertTrue(registered("AudioCacheSaver.broadcast.SAVED", AudioCacheService$AudioCacheSaverReceiver.class));
        assertTrue(registered("AudioCacheLoader.broadcast.LOADED", AudioCacheService$AudioCacheLoaderReceiver.class));
        // Binding must hand back the very object the host started.
        assertSame(host.service, service);
    }

    @Test
    public void entriesAreSetAndReadThroughTheBoundService() {
        List<String> heard = new ArrayList<String>();
        // Records status changes only; setSize, setPath and setComplete do not call the listener.
        service.setListener((uri, status) -> heard.add(uri + " " + status));
        service.setSizeAndStatus("u", 12, CacheStatus.DOWNLOADING);
        service.setPath("u", "/cache/audio/file.mp3");
        service.setComplete("u", true);
        // Replaces the earlier size 12, so the read shows 34.
        service.setSize("u", 34);
        service.setStatus("u", CacheStatus.READY);
        host.pump();

        assertEquals("status=READY complete=true path=/cache/audio/file.mp3 size=34 true true READY "
                + "/cache/audio/file.mp3 file.mp3", read("u"));
        // Two statuses were set, so the listener and the STATUS_CHANGE broadcasts each saw exactly
        // two changes, in order.
        assertEquals("[u DOWNLOADING, u READY]", heard.toString());
        assertEquals(List.of("u", "u"), host.received("STATUS_CHANGE", "FILE"));
        assertEquals(List.of("DOWNLOADING", "READY"), host.received("STATUS_CHANGE", "STATUS"));
        // Reading an unknown uri gives defaults and does not add it.
        assertEquals("status=NONE complete=false path= size=0 false false NONE  ", read("v"));
    }

    @Test
    public void afterDestroyEveryCallAnswersItsDefault() {
        service.setComplete("u", true);
        // The entry set before destroy is no longer visible, and the setStatus after it stores
        // nothing.
        host.destroy();
        service.setStatus("u", CacheStatus.READY);
        assertEquals("status=NONE complete=false path= size=0 false false NONE  ", read("u"));
        // Both strings are empty, so their concatenation is too.
        assertEquals("", service.getCacheDirectory() + service.generateFileName("u"));
        assertFalse(service.download("http://host/a.mp3", false, false));
    }

    @Test
    public void fileNamesAreDistinctAndTheMapSurvivesAParcel() {
        AudioCacheMap map = new AudioCacheMap();
        String a = map.generateFileName("http://host/a.mp3?x=1");
        // The query is not part of the extension: the last path segment a.mp3 supplies .mp3.
        assertTrue(a, a.startsWith(map.getCacheDirectory() + "/") && a.endsWith(".mp3"));
        assertNotEquals(a, map.generateFileName("http://host/b.mp3"));

        map.setSizeAndStatus("u", 7, CacheStatus.DOWNLOADED);
        map.setPath("u", a);
        map.setComplete("u", true);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds so the read starts where writeToParcel began.
        parcel.setDataPosition(0);
        assertEquals("status=DOWNLOADED complete=true path=" + a + " size=7",
                ServiceHost.describe(AudioCacheMap.CREATOR.createFromParcel(parcel).getItem("u")));
    }
}
