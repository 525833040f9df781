/*
 * Runs downloads through AudioCacheService against a local HttpServer that serves audio, an HTML
 * page and a slow stream. Each test starts the server on a free loopback port, builds a fresh
 * service, and uses AudioCacheServiceRun to run the started services and collect broadcasts; the
 * server is stopped after every test.
 */
package com.briravia.l7or2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();
    private final AudioCacheServiceRun host = new AudioCacheServiceRun();
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back below into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 makes HttpServer send the slow body chunked; the other lengths are the
            // exact bodies, 6 being the length of "<html>".
            exchange.sendResponseHeaders(200, path.startsWith("/slow") ? 0 : html ? 6 : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    // 400 chunks 50 ms apart take about 20 s, long enough to cancel mid-transfer.
                    for (int i = 0; i < 400; i++) {
                        out.write(AUDIO);
                        out.flush();
                        Thread.sleep(50);
                    }
                } else {
                    out.write(html ? "<html>".getBytes() : AUDIO);
                }
            } catch (Exception closedByClient) {
                // The client stopped reading.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadThenAlreadyInCache() throws Exception {
        final Intent download = AudioCacheServiceRun.command("DOWNLOAD", base + "/a.mp3");
        // The DOWNLOAD command goes through onStartCommand; settle then runs FileDownloader and
        // delivers its broadcasts.
        service.onStartCommand(download, 0, 1);
        host.settle();
        assertEquals(ItemStatus.DOWNLOADED, service.getStatus(base + "/a.mp3"));
        assertTrue(service.isCached(base + "/a.mp3"));
        final Intent done = host.sent("com.briravia.l7or2019.AudioCache.broadcast.DOWNLOADED");
        final String path = done.getStringExtra("com.briravia.l7or2019.extra.TO_PATH");
        assertEquals(service.getFilePath(base + "/a.mp3"), path);
        // The file holds exactly the served bytes.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertNotNull(host.sent("com.briravia.l7or2019.AudioCache.broadcast.DOWNLOADING"));

        // A second start for the now cached uri returns true, leaves the entry READY and answers
        // ALREADY_IN_CACHE with the same path.
        assertTrue(service.startDownload(base + "/a.mp3", false, true));
        host.settle();
        assertEquals(ItemStatus.READY, service.getStatus(base + "/a.mp3"));
        assertEquals(path, host.sent("com.briravia.l7or2019.AudioCache.broadcast.ALREADY_IN_CACHE")
                .getStringExtra("com.briravia.l7or2019.extra.TO_PATH"));
    }

    @Test
    public void htmlReplyEndsInError() throws Exception {
        // The test expects the text/html reply to be refused: the entry ends in ERROR and the
        // error message names the type.
        assertTrue(service.startDownload(base + "/page.html", false, false));
        host.settle();
        assertEquals(ItemStatus.ERROR, service.getStatus(base + "/page.html"));
        // FileDownloader deletes the file on error, so nothing is left at the entry's path.
        assertFalse(new File(service.getFilePath(base + "/page.html")).exists());
        final Intent error = host.sent("com.briravia.l7or2019.AudioCache.broadcast.ERROR");
        assertEquals(base + "/page.html", error.getStringExtra("com.briravia.l7or2019.extra.FILE"));
        assertTrue(error.getStringExtra("com.briravia.l7or2019.extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void noConnectionChangesNothing() {
        final ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network ConnectivityChecker answers false, so startDownload refuses
        // without adding an entry or starting a service.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(base + "/a.mp3", false, false));
        assertFalse(service.containsItem(base + "/a.mp3"));
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void cancelStopsARunningTransfer() throws Exception {
        final String uri = base + "/slow.mp3";
        assertTrue(service.startDownload(uri, false, false));
        // Waiting for DOWNLOADING matters because FileDownloader only honours a cancel for the
        // transfer already running.
        host.until(() -> service.getStatus(uri) == ItemStatus.DOWNLOADING);
        service.cancelDownload(uri);
        host.settle();
        assertEquals(ItemStatus.CANCELLED, service.getStatus(uri));
        // The partial file is removed on cancel.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }
}
