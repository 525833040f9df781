/*
 * Checks the cache from a bound client through AudioCacheService, and the rules of AudioCacheMap
 * on its own, using AudioCacheServiceRun only for its settle and sent helpers.
 */
package com.briravia.l7or2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private final AudioCacheServiceRun host = new AudioCacheServiceRun();

    @Test
    public void boundClientReadsAndChangesTheCache() throws Exception {
        final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        final Intent bind = new Intent(host.app, AudioCacheService.class);
        // The binder hands back the very service the controller created, so the calls below act on
        // its cache.
        final AudioCacheService service = ((ServiceBinder) controller.get().onBind(bind)).getService();
        final List<String> heard = new ArrayList<String>();
        service.setListener((uri, status) -> heard.add(uri + " " + status));

        // The status goes from NONE to DOWNLOADED once and setPersistent notifies nothing, so the
        // listener hears exactly one change.
        service.setSizeAndStatus("http://host/a.mp3", 42, ItemStatus.DOWNLOADED);
        service.setPersistent("http://host/a.mp3", true);
        host.settle();

        assertTrue(service.isCached("http://host/a.mp3"));
        assertEquals(42, service.getItem("http://host/a.mp3").size);
        assertEquals(List.of("http://host/a.mp3 DOWNLOADED"), heard);
        // The broadcast carries the uri under FILE and the status name under STATUS.
        final Intent change = host.sent("com.briravia.l7or2019.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("DOWNLOADED", change.getStringExtra("com.briravia.l7or2019.extra.STATUS"));
        assertEquals("http://host/a.mp3", change.getStringExtra("com.briravia.l7or2019.extra.FILE"));

        // After destroy the service reports the entry as absent, with the empty item's defaults.
        controller.destroy();
        assertFalse(service.isCached("http://host/a.mp3"));
        assertEquals(ItemStatus.NONE, service.getStatus("http://host/a.mp3"));
        assertEquals("", service.getFilePath("http://host/a.mp3"));
    }

    @Test
    public void mapRules() {
        // Getters on an unknown uri return the empty item's defaults without adding the uri.
        final AudioCacheMap map = new AudioCacheMap();
        assertFalse(map.containsItem("u"));
        assertEquals(ItemStatus.NONE, map.getStatus("u"));
        assertEquals("", map.getFilePath("u"));
        assertEquals("", map.getItem("u").uri);

        // setStatus adds the entry, which stays uncached until setPersistent.
        map.setStatus("u", ItemStatus.QUEUED);
        assertTrue(map.containsItem("u"));
        assertFalse(map.isCached("u"));
        map.setPersistent("u", true);
        assertTrue(map.isCached("u"));

        // Each name gets a random UUID, so two calls differ while both keep .ogg and sit directly
        // in the cache dir.
        final String path = map.generatePath("http://host/dir/song.ogg?x=1");
        assertEquals(map.getCacheDirPath(), new File(path).getParent());
        assertTrue(path.endsWith(".ogg"));
        assertFalse(path.equals(map.generatePath("http://host/dir/song.ogg?x=1")));
        // The generated name maps to no uri until setPath records it.
        assertEquals("", map.getSourceUri(new File(path).getName()));
        map.setPath("http://host/dir/song.ogg?x=1", path);
        assertEquals("http://host/dir/song.ogg?x=1", map.getSourceUri(new File(path).getName()));
    }
}
