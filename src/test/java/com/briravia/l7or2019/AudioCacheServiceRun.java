package com.briravia.l7or2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The start: runs AudioCacheService in its host, Robolectric, with the app's manifest, and sends it
 * the actions given in -Dactions, e.g. "LOAD_CACHE DOWNLOAD=file:///tmp/a.mp3 SAVE_CACHE". It does
 * the host's part that Robolectric leaves out: each service that the app starts is created from
 * the manifest's declaration and handed the intent, and broadcasts are delivered. A plain
 * `mvn test` does not run it; the tests use its host part.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceRun {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services are keyed by the manifest class name. Each is created once and reused for later
     * intents, like a running service.
     */
    final Map<String, Service> running = new HashMap<String, Service>();
    /**
     * This is the start id last handed to each service; busy compares it with the id passed to
     * stopSelf.
     */
    final Map<String, Integer> lastStartIds = new HashMap<String, Integer>();
    int startId;

    /** Hands each intent that the app started a service with to the service declared for it. */
    void dispatch() throws Exception {
        Intent intent;
        // Robolectric records started intents without running them, so this loop drains that
        // queue.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            Service service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                running.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
            lastStartIds.put(name, startId);
        }
    }

    boolean busy() {
        for (final Map.Entry<String, Service> entry : running.entrySet()) {
            // An IntentService calls stopSelf with each finished start id. Until that reaches the
            // last id handed to it, work remains.
            if (shadowOf(entry.getValue()).getStopSelfId() != lastStartIds.get(entry.getKey())) {
                return true;
            }
        }
        // FileDeleteTask runs on this pool, so active or queued tasks count as busy.
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()
                || shadowOf(app).peekNextStartedService() != null;
    }

    /** Runs the started services and delivers broadcasts until the work is done, 20 s at most. */
    void settle() throws Exception {
        until(() -> !busy());
    }

    void until(final BooleanSupplier done) throws Exception {
        // After 20 s this returns without failing, even if the work is not done.
        final long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling the main looper delivers broadcasts and AsyncTask results. The worker threads
            // run on their own, hence the polling.
            shadowOf(Looper.getMainLooper()).idle();
            dispatch();
            // && binds tighter than ||, so success needs done and an idle looper, while the
            // timeout ends the loop regardless.
            if (done.getAsBoolean() && shadowOf(Looper.getMainLooper()).isIdle() || System.currentTimeMillis() > end) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /** The last broadcast that the app sent with this action, or null. */
    Intent sent(final String action) {
        Intent last = null;
        for (final Intent intent : shadowOf(app).getBroadcastIntents()) {
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    static Intent command(final String name, final String value) {
        final Intent intent = new Intent("com.briravia.l7or2019.AudioCache.action." + name);
        // Actions ending in _CACHE take the value as FILENAME and the others as FROM_URI. An
        // action given without "=" gets a null value.
        final boolean file = name.endsWith("_CACHE");
        intent.putExtra(file ? "com.briravia.l7or2019.extra.FILENAME" : "com.briravia.l7or2019.extra.FROM_URI", value);
        return intent;
    }

    @Test
    public void run() throws Exception {
        final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        int printed = 0;
        // An unset or blank property splits to a single "", which the length check skips.
        for (final String action : System.getProperty("actions", "").trim().split("\\s+")) {
            if (action.length() > 0) {
                // The limit 2 keeps any later "=" inside the value.
                final String[] parts = action.split("=", 2);
                System.out.println("> " + action);
                controller.get().onStartCommand(command(parts[0], parts.length > 1 ? parts[1] : null), 0, ++startId);
                settle();
                // Only the broadcasts sent since the previous print are shown.
                printed = print(printed);
            }
        }
        System.out.println("> destroy");
        // settle runs after destroy so that work started while destroying still runs and is
        // printed.
        controller.destroy();
        settle();
        print(printed);
    }

    private int print(final int from) {
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (final Intent intent : sent.subList(from, sent.size())) {
            final StringBuilder line = new StringBuilder(intent.getAction());
            final Bundle extras = intent.getExtras();
            // An intent without extras prints just its action.
            for (final String key : extras == null ? new String[0] : extras.keySet().toArray(new String[0])) {
                line.append("\n    ").append(key).append(" = ").append(extras.get(key));
            }
            System.out.println(line);
        }
        return sent.size();
    }
}
