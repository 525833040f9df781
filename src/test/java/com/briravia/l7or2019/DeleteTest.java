/*
 * Checks deleting a downloaded entry through AudioCacheService, both when its file exists and when
 * it is already gone.
 */
package com.briravia.l7or2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {
    private static final String URI = "http://host/a.mp3";
    private final AudioCacheServiceRun host = new AudioCacheServiceRun();
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh service.
     */
    private final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();

    private File downloaded() throws Exception {
        final File file = new File(service.generatePath(URI));
        // mkdirs returns false for an existing directory, so this assertion expects the cache
        // directory not to exist yet.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        service.setPath(URI, file.getPath());
        service.setPersistent(URI, true);
        service.setStatus(URI, ItemStatus.DOWNLOADED);
        return file;
    }

    @Test
    public void deleteRemovesTheFileAndUncachesTheEntry() throws Exception {
        final File file = downloaded();
        service.onStartCommand(AudioCacheServiceRun.command("DELETE", URI), 0, 1);
        // settle runs the FileDeleteTask and delivers its result on the main thread.
        host.settle();
        assertFalse(file.exists());
        assertFalse(service.isCached(URI));
        // A deleted entry is no longer persistent and goes back to READY.
        assertEquals(ItemStatus.READY, service.getStatus(URI));
        final Intent deleted = host.sent("com.briravia.l7or2019.AudioCache.broadcast.DELETED");
        assertEquals(URI, deleted.getStringExtra("com.briravia.l7or2019.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra("com.briravia.l7or2019.extra.TO_PATH"));
    }

    @Test
    public void goneFileOnlyResetsAndUncachedUriGivesFalse() throws Exception {
        assertTrue(downloaded().delete());
        // With the file already gone, deleteItem still returns true and resets the entry at once,
        // with no DELETED broadcast.
        assertTrue(service.deleteItem(URI));
        assertFalse(service.isCached(URI));
        assertEquals(ItemStatus.READY, service.getStatus(URI));
        host.settle();
        assertNull(host.sent("com.briravia.l7or2019.AudioCache.broadcast.DELETED"));
        // The entry is no longer cached, so a second delete returns false.
        assertFalse(service.deleteItem(URI));
    }
}
