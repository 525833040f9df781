/*
 * Runs the audio cache as an Android service. It holds one CacheStore in memory, answers
 * CacheStore calls by forwarding to it, and hands long work to AudioCacheSaver, AudioCacheLoader
 * and FileDownloader, started by intent. Their results come back as broadcasts to the three
 * receivers registered in onCreate. Those receivers update the shared fields loadedFile,
 * pendingLoad, saving/savingFile and loading/loadingFile and re-broadcast AudioCache actions to
 * clients. selectFile, the saver receiver and startLoad together make a switch of cache file save
 * the loaded one before loading the next, and onDestroy unregisters the receivers, saves the
 * loaded file and drops the cache.
 */
package com.briravia.l7or2019;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose contents are in cache, or "" until a load succeeds; selectFile
     * and onDestroy save back to this name.
     */
    String loadedFile = "";
    /**
     * File that selectFile asked for while another was loaded; the saver receiver starts it once
     * the save of loadedFile reports back, and "" means none is waiting.
     */
    String pendingLoad = "";
    /**
     * saving/savingFile and loading/loadingFile track the one save and the one load in flight. The
     * receivers compare the file names with result broadcasts to ignore results for other files,
     * and "" means idle.
     */
    boolean saving;
    boolean loading;
    String savingFile;
    String loadingFile;
    /**
     * Replaced by the loader receiver with each loaded map and set to null in onDestroy, which is
     * why every forwarding method below checks for null.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * Set through setListener and kept apart from the listener that onCreate attaches to cache.
     */
    CacheListener listener;

    /**
     * Sends cache as an AudioCacheMap extra, so cache must be of that type here. Empty names and a
     * file already being saved are skipped, so a second request for the same file does not start a
     * duplicate save.
     */
    private void saveCache(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.briravia.l7or2019.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.briravia.l7or2019.extra.FILENAME", filename);
            saving = true;
            savingFile = filename;
            startService(intent);
        }
    }

    /**
     * From API 33 (TIRAMISU) the receiver is registered as not exported, so only broadcasts from
     * this app reach it; earlier releases use the two-argument call.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // ConnectivityChecker is initialised here because startDownload and deleteItem query it.
        ConnectivityChecker.init(this);
        // A new map is made when cache is null or the shared EMPTY instance, so the service
        // listener is not attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new ServiceCacheListener(this));
        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and nulls the field again.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.briravia.l7or2019.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.briravia.l7or2019.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.briravia.l7or2019.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.briravia.l7or2019.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.briravia.l7or2019.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.briravia.l7or2019.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.briravia.l7or2019.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            registerAppReceiver(saverReceiver, filter);
            // Save state is reset along with registration, so no stale savingFile can block
            // saveCache or match a result.
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.briravia.l7or2019.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.briravia.l7or2019.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.briravia.l7or2019.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            registerAppReceiver(loaderReceiver, filter);
            loading = false;
            loadingFile = "";
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // Every action returns START_NOT_STICKY, so the system does not restart a killed service
        // to redeliver it. START and SET_ITEM do nothing beyond starting the service.
        if (action.equals("com.briravia.l7or2019.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.briravia.l7or2019.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.briravia.l7or2019.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name, and
            // LOAD_CACHE below does the same.
            if (filename == null || filename.length() == 0) {
                filename = "com.briravia.l7or2019_cache.dat";
            }
            saveCache(filename);
            return START_NOT_STICKY;
        } else if (action.equals("com.briravia.l7or2019.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.briravia.l7or2019.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.briravia.l7or2019_cache.dat";
            }
            // LOAD_CACHE loads directly through startLoad, without the save-first step that
            // selectFile performs.
            startLoad(filename);
            return START_NOT_STICKY;
        } else if (action.equals("com.briravia.l7or2019.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.briravia.l7or2019.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.briravia.l7or2019.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.briravia.l7or2019.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.briravia.l7or2019.extra.AUTOPLAY", false);
            startDownload(uri, overwrite, autoplay);
            return START_NOT_STICKY;
        } else if (action.equals("com.briravia.l7or2019.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.briravia.l7or2019.extra.FROM_URI");
            deleteItem(uri);
            return START_NOT_STICKY;
        } else {
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so the results of saves or loads still running are
        // no longer handled by this service.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Final save of the loaded cache. It is skipped when loadedFile is "", and because
        // savingFile was reset above, an unfinished earlier save of the same file does not block
        // it.
        saveCache(loadedFile);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public final boolean containsItem(final String uri) {
        return cache == null ? false : cache.containsItem(uri);
    }

    @Override
    public final void setListener(final CacheListener listener) {
        // Stored on the service only and not passed on to cache.
        this.listener = listener;
    }

    @Override
    public final boolean isCached(final String uri) {
        return cache == null ? false : cache.isCached(uri);
    }

    @Override
    public final CacheItem getItem(String uri) {
        return cache == null ? CacheItem.empty() : cache.getItem(uri);
    }

    @Override
    public final ItemStatus getStatus(final String uri) {
        return cache == null ? ItemStatus.NONE : cache.getStatus(uri);
    }

    @Override
    public final String getCacheDirPath() {
        return cache == null ? "" : cache.getCacheDirPath();
    }

    @Override
    public final String getFilePath(final String uri) {
        return cache == null ? "" : cache.getFilePath(uri);
    }

    @Override
    public final String getSourceUri(final String resourceFileName) {
        return cache == null ? "" : cache.getSourceUri(resourceFileName);
    }

    @Override
    public final String generatePath(final String uri) {
        return cache == null ? "" : cache.generatePath(uri);
    }

    @Override
    public final void setSize(final String uri, final int size) {
        if (cache != null) {
            cache.setSize(uri, size);
        }
    }

    @Override
    public final void setStatus(final String uri, final ItemStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setPath(final String uri, final String filePath) {
        if (cache != null) {
            cache.setPath(uri, filePath);
        }
    }

    @Override
    public final void setSizeAndStatus(final String uri, final int size, final ItemStatus status) {
        if (cache != null) {
            cache.setSizeAndStatus(uri, size, status);
        }
    }

    @Override
    public final void setPersistent(String uri, boolean persistent) {
        if (cache != null) {
            cache.setPersistent(uri, persistent);
        }
    }

    /**
     * Each broadcast helper below builds an implicit intent with an AudioCache action,
     * CATEGORY_DEFAULT and the given extras, then sends it with sendBroadcast.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.briravia.l7or2019.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.l7or2019.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.briravia.l7or2019.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.l7or2019.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * The three ERROR helpers share one action and differ in extras: this one puts an empty FILE
     * and no message, broadcastErrorMessage adds ERROR_MESSAGE, and broadcastErrorFile sends only
     * the file.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.briravia.l7or2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.l7or2019.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.briravia.l7or2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.l7or2019.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.briravia.l7or2019.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastErrorFile(String file) {
        final Intent intent = new Intent();
        intent.setAction("com.briravia.l7or2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.l7or2019.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.briravia.l7or2019.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.l7or2019.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path, boolean autoplay) {
        final Intent intent = new Intent();
        intent.setAction("com.briravia.l7or2019.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.l7or2019.extra.FROM_URI", uri);
        intent.putExtra("com.briravia.l7or2019.extra.TO_PATH", path);
        intent.putExtra("com.briravia.l7or2019.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.briravia.l7or2019.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.l7or2019.extra.FROM_URI", uri);
        intent.putExtra("com.briravia.l7or2019.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.briravia.l7or2019.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.l7or2019.extra.FROM_URI", uri);
        intent.putExtra("com.briravia.l7or2019.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(final String uri, final ItemStatus status) {
        final Intent intent = new Intent();
        intent.setAction("com.briravia.l7or2019.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name string.
        intent.putExtra("com.briravia.l7or2019.extra.STATUS", status.name());
        intent.putExtra("com.briravia.l7or2019.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Returns true when the file is already on disk or a download was started. Returns false when
     * cache is null, the uri is empty or no connection is available, and in those cases nothing in
     * the cache changes.
     */
    public final boolean startDownload(final String uri, final boolean overwrite, final boolean autoplay) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // A cached entry counts only if its file still exists; for example, a cached uri whose
        // file was removed falls through and is downloaded again.
        if (!overwrite && cache.isCached(uri)) {
            String path = cache.getFilePath(uri);
            File file = new File(path);
            if (file.exists()) {
                // Instead of a download, the item is marked READY and ALREADY_IN_CACHE is
                // broadcast with the path and autoplay flag, the same extras that DOWNLOADED
                // carries.
                cache.setStatus(uri, ItemStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.briravia.l7or2019.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.briravia.l7or2019.extra.FROM_URI", uri);
                intent.putExtra("com.briravia.l7or2019.extra.TO_PATH", path);
                intent.putExtra("com.briravia.l7or2019.extra.AUTOPLAY", autoplay);
                this.sendBroadcast(intent);
                return true;
            }
        }
        if (ConnectivityChecker.isAvailable()) {
            // The item is marked QUEUED before FileDownloader starts, and the downloader receiver
            // later moves it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
            cache.setStatus(uri, ItemStatus.QUEUED);
            final File dirFile = new File(cache.getCacheDirPath());
            // mkdirs creates the cache directory and any missing parents; its result is ignored,
            // since it also returns false when the directory already exists.
            dirFile.mkdirs();
            String path = cache.generatePath(uri);
            cache.setPath(uri, path);
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.briravia.l7or2019.extra.FROM_URI", uri);
            // TO_PATH is read back from cache after setPath, so it is whatever the map stores for
            // the path generated above.
            intent.putExtra("com.briravia.l7or2019.extra.TO_PATH", cache.getFilePath(uri));
            intent.putExtra("com.briravia.l7or2019.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.briravia.l7or2019.extra.AUTOPLAY", autoplay);
            // FileDownloader always gets OVERWRITE false; the caller's overwrite flag only decides
            // whether the cache check above is skipped.
            intent.putExtra("com.briravia.l7or2019.extra.OVERWRITE", false);
            final ArrayList<String> badList = new ArrayList<String>();
            badList.add("text/html");
            intent.putStringArrayListExtra("com.briravia.l7or2019.extra.UNACCEPTABLE_MIME_TYPES", badList);
            startService(intent);
            return true;
        }

        return false;
    }

    public final void cancelDownload(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }
        // Only a DOWNLOADING item gets a cancel request; QUEUED and every other status are left
        // unchanged.
        final ItemStatus status = cache.getStatus(uri);
        if (status == ItemStatus.QUEUED) {
            // Queued downloads are not cancelled here.
        } else if (status == ItemStatus.DOWNLOADING) {
            // The intent names FileDownloader, which takes the CANCEL action for a running transfer.
            final Intent intent = new Intent("com.briravia.l7or2019.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
            intent.putExtra("com.briravia.l7or2019.extra.FROM_URI", uri);
            startService(intent);
        }
    }

    public final boolean deleteItem(final String uri) {
        // Returns false when offline, even for a cached item, and false for any uri the cache does
        // not hold.
        if (cache == null || uri == null || uri.length() <= 0 || !ConnectivityChecker.isAvailable()) {
            return false;
        }
        if (cache.isCached(uri)) {
            final String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                // An existing file is deleted by FileDeleteTask, and DeleteCallback is given the
                // uri and path for what follows. A file that is already missing is settled at
                // once: the item becomes non-persistent and READY.
                if (file.exists()) {
                    new FileDeleteTask(new DeleteCallback(this, uri, path)).execute(path);
                } else {
                    cache.setPersistent(uri, false);
                    cache.setStatus(uri, ItemStatus.READY);
                }
            }
            // True for any cached item, including one with an empty path, where nothing is
            // changed.
            return true;
        }
        return false;
    }

    /**
     * Example: with a.dat loaded, selectFile("b.dat") queues b.dat and saves a.dat, and the saver
     * receiver then loads b.dat. Selecting a.dat again instead clears pendingLoad, which drops a
     * switch still waiting on that save. With nothing loaded, the file loads at once.
     */
    public final void selectFile(final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (!(loadedFile == null || loadedFile.length() == 0)) {
            // Another cache file is loaded: save it first, then load the selected one
            if (!filename.equals(loadedFile)) {
                // If a.dat is already saving, saveCache skips, but the running save's result still
                // picks up pendingLoad.
                pendingLoad = filename;
                saveCache(loadedFile);
            } else {
                pendingLoad = ""; //cancel load
            }
        } else {
            // No cache file loaded yet
            startLoad(filename);
        }
    }

    final void startLoad(final String filename) {
        // Empty names, a null cache and the file already loading are skipped, so repeated
        // selections of the same file start one load.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.briravia.l7or2019.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(intent);
            // A load started for the queued file satisfies pendingLoad, so it is cleared here; the
            // loader receiver also clears it on LOADED.
            if (filename.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }
}
