/*
 * Tests that the audio cache service writes its entries to a file and reads them back. A service
 * started from Robolectric fills or reads entries, then gets a save or load command, a file switch
 * or a destroy. The shared host field settles pending work and then looks up the broadcast for
 * each action. Later services read what earlier ones wrote, which proves the entries reached the
 * file.
 */
package com.briravia.l7or2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
    /**
     * One harness serves every test; sent returns null when no broadcast with that action was
     * recorded, as the unreadable-file test relies on.
     */
    private final AudioCacheServiceRun host = new AudioCacheServiceRun();

    /**
     * Builds and creates a fresh service without starting or binding it, so each call gives an
     * empty, independent instance.
     */
    private AudioCacheService start() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @Test
    public void savedCacheLoadsIntoNewServiceWithEveryEntry() throws Exception {
        final AudioCacheService first = start();
        first.setPath("http://host/a.mp3", "/music/a.mp3");
        first.setSizeAndStatus("http://host/a.mp3", 7, ItemStatus.DOWNLOADED);
        first.setPersistent("http://host/a.mp3", true);
        first.setStatus("http://host/b.mp3", ItemStatus.ERROR);
        // A null file name makes the save use the default cache file, whose name the SAVED
        // broadcast reports.
        first.onStartCommand(AudioCacheServiceRun.command("SAVE_CACHE", null), 0, 1);
        host.settle();
        assertEquals("com.briravia.l7or2019_cache.dat", host.sent("com.briravia.l7or2019.AudioCache.broadcast.SAVED")
                .getStringExtra("com.briravia.l7or2019.extra.FILENAME"));

        final AudioCacheService second = start();
        // An empty name loads that same default file, as the checks below show by finding the
        // first service's entries.
        second.onStartCommand(AudioCacheServiceRun.command("LOAD_CACHE", ""), 0, 2);
        host.settle();
        assertNotNull(host.sent("com.briravia.l7or2019.AudioCache.broadcast.LOADED"));
        assertTrue(second.isCached("http://host/a.mp3"));
        assertEquals(ItemStatus.DOWNLOADED, second.getStatus("http://host/a.mp3"));
        assertEquals("/music/a.mp3", second.getFilePath("http://host/a.mp3"));
        assertEquals(7, second.getItem("http://host/a.mp3").size);
        assertEquals(ItemStatus.ERROR, second.getStatus("http://host/b.mp3"));
        // Entry b has an ERROR status and no path, and isCached is false for it even though its
        // status was restored.
        assertFalse(second.isCached("http://host/b.mp3"));

        // Status changes on a loaded entry still broadcast, with the status name as a string
        // extra.
        second.setStatus("http://host/b.mp3", ItemStatus.QUEUED);
        host.settle();
        assertEquals("QUEUED", host.sent("com.briravia.l7or2019.AudioCache.broadcast.STATUS_CHANGE")
                .getStringExtra("com.briravia.l7or2019.extra.STATUS"));
    }

    @Test
    public void unreadableFileGivesErrorAndKeepsTheCache() throws Exception {
        // A directory at the file's path makes the read fail.
        assertTrue(host.app.getFileStreamPath("bad.dat").mkdirs());
        final AudioCacheService service = start();
        service.setStatus("http://host/a.mp3", ItemStatus.READY);
        service.onStartCommand(AudioCacheServiceRun.command("LOAD_CACHE", "bad.dat"), 0, 1);
        host.settle();
        assertNotNull(host.sent("com.briravia.l7or2019.AudioCache.broadcast.ERROR"));
        assertNull(host.sent("com.briravia.l7or2019.AudioCache.broadcast.LOADED"));
        // The failed load leaves the entries already in memory as they were.
        assertEquals(ItemStatus.READY, service.getStatus("http://host/a.mp3"));
    }

    @Test
    public void selectFileSavesTheLoadedFileFirstAndDestroySavesItAgain() throws Exception {
        // The controller is kept so the test can destroy the service later.
        final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        final AudioCacheService service = controller.get();
        service.selectFile("one.dat");
        host.settle();
        service.setStatus("http://host/a.mp3", ItemStatus.READY);

        service.selectFile("two.dat");
        host.settle();
        assertEquals("one.dat", host.sent("com.briravia.l7or2019.AudioCache.broadcast.SAVED")
                .getStringExtra("com.briravia.l7or2019.extra.FILENAME"));
        assertEquals("two.dat", host.sent("com.briravia.l7or2019.AudioCache.broadcast.LOADED")
                .getStringExtra("com.briravia.l7or2019.extra.FILENAME"));
        // Entry a belonged only to one.dat, so loading two.dat replaced it.
        assertFalse(service.containsItem("http://host/a.mp3"));

        service.setStatus("http://host/b.mp3", ItemStatus.READY);
        controller.destroy();
        host.settle();
        // The save on destroy is reported under a different action prefix from the SAVE_CACHE
        // path.
        assertEquals("two.dat", host.sent("com.briravia.l7or2019.AudioCacheSaver.broadcast.SAVED")
                .getStringExtra("com.briravia.l7or2019.extra.FILENAME"));
        final AudioCacheService next = start();
        // Finding b after reloading two.dat proves the destroy-time save wrote it.
        next.selectFile("two.dat");
        host.settle();
        assertTrue(next.containsItem("http://host/b.mp3"));
    }
}
