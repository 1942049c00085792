/*
 * Keeps a map of audio items keyed by source URI and lets the whole CacheMap interface reach it
 * through this service. It starts separate services to download a file, to save the map to a file
 * and to load it back. Each of those services is started with an intent, and its result comes back
 * as a broadcast to one of three receivers registered in onCreate. Those receivers update the map
 * and send the result on under this service's own actions, and every status change in the map is
 * also sent as STATUS_CHANGE and passed to an optional listener. Switching cache files happens in
 * order: the loaded file is saved first, and the pending file is loaded when the saver replies.
 * savingFile and loadingFile name the operation in flight, so replies about any other file are
 * ignored.
 */
package com.Dalridex.ML.Savage;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that keeps the audio cache and downloads audio files from URIs
 * into it.
 */
public class AudioCacheService extends Service implements CacheMap {

    private final Handler handler = new Handler();
    /**
     * The map that every CacheMap method forwards to. It is replaced whole when a load finishes
     * and set to null in onDestroy, which is why the forwarding methods check it for null.
     */
    private CacheMap cacheMap;
    private FileDownloaderReceiver downloaderReceiver;
    private boolean saving;
    private boolean loading;
    /**
     * Name of the file whose save is in flight, or empty. startSave uses it to drop a repeat
     * request for the same file, and the saver receiver uses it to ignore replies about other
     * files.
     */
    private String savingFile;
    /**
     * Name of the file whose load is in flight, or empty. It works like savingFile, but for
     * loadCache and the loader receiver.
     */
    private String loadingFile;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Outside listener, called after each STATUS_CHANGE broadcast. It is kept here rather than on
     * the map, so it survives when a loaded map replaces the current one.
     */
    private CacheMap.StatusListener statusListener;
    /**
     * Cache file whose contents are now in cacheMap. It stays empty until the first LOADED reply;
     * requestFile compares requests against it and onDestroy saves it.
     */
    private String loadedFile = "";
    /**
     * File to load once the current save replies. An empty value means no switch is waiting.
     */
    private String pendingFile = "";

    /**
     * The map is created here so the forwarding methods work even before onCreate. onCreate keeps
     * this map unless it is null or the AudioCacheMap.EMPTY sentinel.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap();
    }

    /**
     * Starts AudioCacheSaver with the whole map as a Parcelable extra and the target name. The
     * cast needs cacheMap to be an AudioCacheMap, as every map assigned in this class is. A second
     * request for the file already saving is dropped, so two calls for a.dat start one save. A
     * request for a different file replaces savingFile, and replies from the earlier save are then
     * ignored.
     */
    private void startSave(String filename) {
        if (filename == null || filename.length() == 0 || cacheMap == null)
            return;
        if (!filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.Dalridex.ML.Savage.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
            intent.putExtra("com.Dalridex.ML.Savage.extra.FILENAME", filename);
            saving = true;
            savingFile = filename;
            startService(intent);
        }
    }

    /**
     * This and the other CacheMap methods below forward to cacheMap. When the map is null, as
     * after onDestroy, getters return empty defaults (an empty item or string, false, NONE) and
     * setters do nothing.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getCachePath();
        }
        return "";
    }

    /**
     * Only stores the outside listener. The map's own listener is the wrapper set in onCreate and
     * after each load, and that wrapper calls this one.
     */
    @Override
    public final void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setPath(String key, String path) {
        if (cacheMap != null) {
            cacheMap.setPath(key, path);
        }
    }

    @Override
    public final void setSaved(String key, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(key, saved);
        }
    }

    /**
     * Returns true if the file was served from the cache or a download was started. It returns
     * false for a null map, an empty URI or a disabled cache. Without overwrite, an item that is
     * ready and whose file still exists on disk is reported with ALREADY_IN_CACHE, and no download
     * starts. The cache-enabled check comes after that step, so files already cached are still
     * served while caching is off. A ready item whose file is gone falls through to a new
     * download.
     */
    public final boolean download(final String fromUri, boolean overwrite, final boolean autoPlay) {
        if (cacheMap == null) return false;
        if (fromUri == null || fromUri.length() <= 0) return false;
        if (!overwrite) {
            if (cacheMap.isReady(fromUri)) {
                String cachedPath = cacheMap.getPath(fromUri);
                if (new File(cachedPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent local = new Intent();
                    local.setAction("com.Dalridex.ML.Savage.AudioCache.broadcast.ALREADY_IN_CACHE");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra("com.Dalridex.ML.Savage.extra.FROM_URI", fromUri);
                    local.putExtra("com.Dalridex.ML.Savage.extra.TO_PATH", cachedPath);
                    local.putExtra("com.Dalridex.ML.Savage.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(local);
                    return true;
                }
            }
        }
        if (!CacheSettings.isCacheEnabled()) {
            return false;
        }
        // QUEUED is recorded before the downloader starts. The downloader receiver handles replies
        // only for keys that hasItem reports.
        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // Makes sure the cache directory exists. Its result is ignored because mkdirs also returns
        // false when the directory is already there.
        new File(cacheMap.getCachePath()).mkdirs();
        String tempPath = cacheMap.getTempPath(fromUri);
        cacheMap.setPath(fromUri, tempPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);

        downloadIntent.putExtra("com.Dalridex.ML.Savage.extra.FROM_URI", fromUri);
        // This is the temp path stored just above, read back from the map.
        downloadIntent.putExtra("com.Dalridex.ML.Savage.extra.TO_PATH", cacheMap.getPath(fromUri));
        downloadIntent.putExtra("com.Dalridex.ML.Savage.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.Dalridex.ML.Savage.extra.AUTOPLAY", autoPlay);
        // The overwrite argument only decides whether the cache check above is skipped; the
        // downloader is always given false here.
        downloadIntent.putExtra("com.Dalridex.ML.Savage.extra.OVERWRITE", false);
        // The Accept header asks for audio, and text/html is sent in the list of unacceptable MIME
        // types.
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.Dalridex.ML.Savage.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(downloadIntent);
        return true;
    }

    /**
     * Sends a cancelled save or load under this service's CANCELLED action, carrying the file
     * name.
     */
    final void broadcastCancelled(String file) {
        Intent local = new Intent();
        local.setAction("com.Dalridex.ML.Savage.AudioCache.broadcast.CANCELLED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.Dalridex.ML.Savage.extra.FILENAME", file);
        sendBroadcast(local);
    }

    /**
     * Error with an empty FILE and no message. It is used for saver and loader errors, and for
     * downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent local = new Intent();
        local.setAction("com.Dalridex.ML.Savage.AudioCache.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.Dalridex.ML.Savage.extra.FILE", "");
        sendBroadcast(local);
    }

    /**
     * The state is sent as its enum name, so a receiver can turn it back with
     * CacheItem.CacheState.valueOf.
     */
    final void broadcastStatusChange(String key, CacheItem.CacheState state) {
        Intent local = new Intent();
        local.setAction("com.Dalridex.ML.Savage.AudioCache.broadcast.STATUS_CHANGE");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.Dalridex.ML.Savage.extra.STATUS", state.name());
        local.putExtra("com.Dalridex.ML.Savage.extra.FILE", key);
        sendBroadcast(local);
    }

    @Override
    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    @Override
    public final boolean isReady(String key) {
        if (cacheMap != null) {
            return cacheMap.isReady(key);
        }
        return false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String key) {
        if (cacheMap != null) {
            return cacheMap.getStatus(key);
        }
        return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    @Override
    public final String getDisplayName(String key) {
        if (cacheMap != null) {
            return cacheMap.getDisplayName(key);
        }
        return "";
    }

    @Override
    public final String getTempPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(key);
        }
        return "";
    }

    /**
     * Starts AudioCacheLoader for the file and drops a repeat request for the file already
     * loading. Clearing pendingFile when it names this file stops the saver receiver from loading
     * it a second time.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() == 0 || cacheMap == null)
            return;
        if (!filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Dalridex.ML.Savage.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * The file switch runs in order. With nothing loaded, the file loads at once. With another
     * file loaded, the current one is saved first and the requested one is loaded from the saver
     * result. Asking for the loaded file drops any pending switch. filename must not be null.
     */
    public final void requestFile(String filename) {
        // Empty names are ignored. For example, with a.dat loaded, requesting b.dat sets
        // pendingFile to b.dat and starts saving a.dat. The saver's SAVED, CANCELLED or ERROR
        // reply for a.dat then calls loadCache("b.dat").
        if (filename.length() > 0) {
            if ((loadedFile == null) || loadedFile.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(loadedFile)) {
                pendingFile = filename;
                // Requesting c.dat before that reply arrives only replaces the pending name, since
                // startSave drops the repeat save of a.dat.
                startSave(loadedFile);
            } else {
                pendingFile = "";
            }
        }
    }

    /**
     * Acts only on an item that is DOWNLOADING, by sending a CANCEL action to FileDownloader keyed
     * by the URI. The CANCELLED status is set later, when the downloader's CANCELLED broadcast
     * arrives.
     */
    public final void cancelDownload(String key) {
        if (cacheMap == null) return;
        if (key == null || key.length() <= 0) return;
        CacheItem.CacheState status = cacheMap.getStatus(key);
        if (status == CacheItem.CacheState.DOWNLOADING) {
            Intent cancel = new Intent("com.Dalridex.ML.Savage.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancel.putExtra("com.Dalridex.ML.Savage.extra.FROM_URI", key);
            startService(cancel);
        }
    }

    /**
     * Returns false for a null map, an empty URI, a disabled cache or an item that is not ready.
     * Otherwise it returns true, even before the delete has finished. An empty path returns true
     * and changes nothing. A file already gone is marked unsaved and READY at once.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap == null) return false;
        if (fromUri == null || fromUri.length() <= 0) return false;
        if (!CacheSettings.isCacheEnabled()) {
            return false;
        }
        if (!cacheMap.isReady(fromUri)) return false;
        String filePath = cacheMap.getPath(fromUri);
        if (filePath == null || filePath.length() <= 0) return true;
        if (!new File(filePath).exists()) {
            cacheMap.setSaved(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
            return true;
        }
        //delete the file asynchronously
        new DeleteTask(new DeleteTask.DeleteCallback() {

            @Override
            public void onDeleted(boolean success) {
                if (success) {
                    cacheMap.setSaved(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastDeleted(fromUri, filePath);
                } else {
                    broadcastError(fromUri, getString(R.string.unable_to_delete_file, filePath));
                }
            }
        }).execute(filePath);
        return true;
    }

    /**
     * From Android 13 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so only
     * this app's broadcasts reach it. Older versions have no such flag and use the plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Tells listeners a cached file was removed, giving both the source URI and the path that was
     * deleted.
     */
    private void broadcastDeleted(String fromUri, String toPath) {
        Intent local = new Intent();
        local.setAction("com.Dalridex.ML.Savage.AudioCache.broadcast.DELETED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.Dalridex.ML.Savage.extra.FROM_URI", fromUri);
        local.putExtra("com.Dalridex.ML.Savage.extra.TO_PATH", toPath);
        sendBroadcast(local);
    }

    /**
     * Error tied to one URI, with a readable message.
     */
    private void broadcastError(String fromUri, String message) {
        Intent local = new Intent();
        local.setAction("com.Dalridex.ML.Savage.AudioCache.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.Dalridex.ML.Savage.extra.ERROR_MESSAGE", message);
        local.putExtra("com.Dalridex.ML.Savage.extra.FILE", fromUri);
        sendBroadcast(local);
    }

    /**
     * Hands each binding client a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Replaces the map if it is null or the EMPTY sentinel, installs the wrapper status listener,
     * and registers each of the three receivers once. The null checks on the receiver fields stop
     * a second registration. Registering the saver and loader receivers also clears any save or
     * load state.
     */
    @Override
    public void onCreate() {
        if ((cacheMap == null) || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap();
        // The wrapper sends STATUS_CHANGE first and then calls the outside listener. The same
        // wrapper is attached again to each map that a load brings in.
        cacheMap.setStatusListener(new CacheMap.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheState status) {
                broadcastStatusChange(key, status);

                if (statusListener != null) {
                    statusListener.onStatusChanged(key, status);
                }
            }
        });
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Dalridex.ML.Savage.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Dalridex.ML.Savage.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Dalridex.ML.Savage.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Dalridex.ML.Savage.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Dalridex.ML.Savage.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Dalridex.ML.Savage.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Dalridex.ML.Savage.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Dalridex.ML.Savage.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Dalridex.ML.Savage.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Dalridex.ML.Savage.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * The receivers are unregistered first, so no reply reaches this instance afterwards,
     * including the reply to the final save started below.
     */
    @Override
    public void onDestroy() {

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
        //save to persistent storage
        startSave(loadedFile);

        if (cacheMap != null)
            cacheMap.setStatusListener(null);
        cacheMap = null;
    }

    /**
     * Handles one action per intent; START and SET_ITEM do nothing, and unknown actions are
     * ignored. SAVE_CACHE and LOAD_CACHE fall back to the default cache file name when no name is
     * given. START_NOT_STICKY tells the system not to recreate the service after it is killed
     * unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.Dalridex.ML.Savage.AudioCache.action.START")) {
            // nothing to do, the service is running
        } else if (action.equals("com.Dalridex.ML.Savage.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Dalridex.ML.Savage.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0))
                filename = "com.Dalridex.ML.Savage_cache.dat";
            startSave(filename);
        } else if (action.equals("com.Dalridex.ML.Savage.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Dalridex.ML.Savage.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0))
                filename = "com.Dalridex.ML.Savage_cache.dat";
            loadCache(filename);
        } else if (action.equals("com.Dalridex.ML.Savage.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.Dalridex.ML.Savage.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.Dalridex.ML.Savage.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Dalridex.ML.Savage.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.Dalridex.ML.Savage.extra.AUTOPLAY", false);
            // The result of download is not used here.
            download(fromUri, overwrite, autoPlay);
        } else if (action.equals("com.Dalridex.ML.Savage.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.Dalridex.ML.Savage.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again, rather than onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @SuppressWarnings("all")
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Dalridex.ML.Savage.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Dalridex.ML.Savage.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.Dalridex.ML.Savage.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    Intent local = new Intent();
                    local.setAction("com.Dalridex.ML.Savage.AudioCache.broadcast.DOWNLOADING");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra("com.Dalridex.ML.Savage.extra.FROM_URI", fromUri);
                    local.putExtra("com.Dalridex.ML.Savage.extra.TO_PATH", toPath);
                    sendBroadcast(local);
                }
            }
            if ("com.Dalridex.ML.Savage.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Dalridex.ML.Savage.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.Dalridex.ML.Savage.extra.TO_PATH");
                    cacheMap.setSaved(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.Dalridex.ML.Savage.extra.AUTOPLAY", false);
                    Intent local = new Intent();
                    local.setAction("com.Dalridex.ML.Savage.AudioCache.broadcast.DOWNLOADED");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra("com.Dalridex.ML.Savage.extra.FROM_URI", fromUri);
                    local.putExtra("com.Dalridex.ML.Savage.extra.TO_PATH", toPath);
                    local.putExtra("com.Dalridex.ML.Savage.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(local);
                }
            } else if ("com.Dalridex.ML.Savage.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Dalridex.ML.Savage.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri)) {
                    // For a cancelled download only the status is recorded; this receiver sends no
                    // cancelled broadcast of its own.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.Dalridex.ML.Savage.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Dalridex.ML.Savage.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri)) {
                    // The variant that carries a message is used when the downloader supplied one;
                    // otherwise the generic error with an empty FILE is sent.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.Dalridex.ML.Savage.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastError(fromUri, message);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    @SuppressWarnings("all")
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Dalridex.ML.Savage.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Dalridex.ML.Savage.extra.FILENAME");
                if ((filename == null) || (!filename.equals(savingFile)))
                    return;
                Intent local = new Intent();
                local.setAction("com.Dalridex.ML.Savage.AudioCache.broadcast.SAVED");
                local.addCategory(Intent.CATEGORY_DEFAULT);
                local.putExtra("com.Dalridex.ML.Savage.extra.FILENAME", filename);
                sendBroadcast(local);
                saving = false;
                savingFile = "";
                if ((pendingFile != null) && (pendingFile.length() > 0)) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.Dalridex.ML.Savage.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Dalridex.ML.Savage.extra.FILENAME");
                if ((filename == null) || (!filename.equals(savingFile)))
                    return;

                broadcastCancelled(filename);
                saving = false;
                savingFile = "";
                if ((pendingFile != null) && (pendingFile.length() > 0)) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.Dalridex.ML.Savage.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Dalridex.ML.Savage.extra.FILENAME");
                if ((filename == null) || (!filename.equals(savingFile)))
                    return;

                broadcastError();
                saving = false;
                savingFile = "";
                if ((pendingFile != null) && (pendingFile.length() > 0)) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }

    @SuppressWarnings("all")
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Dalridex.ML.Savage.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Dalridex.ML.Savage.extra.FILENAME");
                if (filename == null || (!filename.equals(loadingFile)))
                    return;
                loadedFile = filename;
                cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.Dalridex.ML.Savage.extra.AUDIO_CACHE");
                // Clears a pending request for this same file, so no later save reply loads it
                // again.
                if (filename.equals(pendingFile))
                    pendingFile = "";

                // The map that arrives in the broadcast is a new object, so the wrapper listener
                // is attached to it here. Without this, its status changes would no longer be
                // broadcast or passed to statusListener.
                cacheMap.setStatusListener(new CacheMap.StatusListener() {
                    @Override
                    public void onStatusChanged(String key, CacheItem.CacheState status) {
                        broadcastStatusChange(key, status);

                        if (statusListener != null) {
                            statusListener.onStatusChanged(key, status);
                        }
                    }
                });

                Intent local = new Intent();
                local.setAction("com.Dalridex.ML.Savage.AudioCache.broadcast.LOADED");
                local.addCategory(Intent.CATEGORY_DEFAULT);
                local.putExtra("com.Dalridex.ML.Savage.extra.FILENAME", filename);
                sendBroadcast(local);

                loading = false;
                loadingFile = "";

            } else if ("com.Dalridex.ML.Savage.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Dalridex.ML.Savage.extra.FILENAME");
                if (filename == null || (!filename.equals(loadingFile)))
                    return;

                broadcastCancelled(filename);
                loading = false;
                loadingFile = "";

            } else if ("com.Dalridex.ML.Savage.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Dalridex.ML.Savage.extra.FILENAME");
                if (filename == null || (!filename.equals(loadingFile)))
                    return;

                broadcastError();
                loading = false;
                loadingFile = "";
            }
        }
    }
}
