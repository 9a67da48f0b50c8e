/*
 * Runs an Android Service that holds an in-memory audio cache map, answers AudioCacheStore calls
 * by delegating to it, and starts helper services for work on each item: FileDownloader for
 * downloads and cancels, FileDeleteTask for deletes, AudioCacheSaver and AudioCacheLoader for
 * writing and reading the whole map. Results come back as broadcasts to three nested receivers
 * registered in onCreate. These receivers update item status and the service's name fields, then
 * send the service's own AudioCache broadcasts. To switch caches, the service saves the loaded
 * map, keeps the new name in pendingFilename, and loads it once the save reply arrives. The loader
 * receiver replaces the cache field, so every access checks it, and it is null after onDestroy.
 */
package men.couinati.aghanihazina;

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
 * Service used to manage the list of cached mp3 files.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Each receiver is created and registered once in onCreate, and unregistered and nulled in
     * onDestroy; a non-null value means it is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Stored by setListener only; the map's own change listener is set separately, in onCreate and
     * when a loaded map arrives.
     */
    CacheListener listener;

    /**
     * Name of the file the current map came from, set only on a LOADED reply. Empty means nothing
     * was loaded, so switchCache loads without saving first and onDestroy's save call does
     * nothing.
     */
    String loadedFilename = "";
    /**
     * True from startLoading until a matching loader reply; also reset when the loader receiver is
     * registered or unregistered.
     */
    boolean loading;
    /**
     * Used by startLoading to skip a repeat request for the same file, and by the loader receiver
     * to ignore replies for any other file.
     */
    String loadingFilename;
    /**
     * File to load once the running save finishes; empty means none is waiting.
     */
    String pendingFilename = "";
    boolean saving;
    /**
     * Blocks a repeat save to the same file and lets the saver receiver match its reply; cleared
     * to empty when a reply for it arrives.
     */
    String savingFilename;
    /**
     * Replaced wholesale by the loader receiver and set to null in onDestroy, which is why the
     * delegating methods below check for null.
     */
    AudioCacheStore cache = new AudioCacheMap(); // mp3 cache
    private final Handler handler = new Handler();


    /**
     * Sends a broadcast to indicate that saving or loading of the file has been cancelled
     */
    void broadcastCancelled(final String file) {
        // Used for cancel replies from both the saver and the loader, so listeners can tell them
        // apart only by the FILENAME extra.
        final Intent intent = new Intent();
        intent.setAction("men.couinati.aghanihazina.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("men.couinati.aghanihazina.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    /**
     * Sends a broadcast to indicate that the file has been deleted
     */
    void broadcastDeleted(final String url, final String file) {
        final Intent intent = new Intent();
        intent.setAction("men.couinati.aghanihazina.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("men.couinati.aghanihazina.extra.FROM_URI", url);
        intent.putExtra("men.couinati.aghanihazina.extra.TO_PATH", file);
        sendBroadcast(intent);
    }

    /**
     * Sends a broadcast to indicate that downloading of the file is now underway
     */
    void broadcastDownloading(final String url, final String file) {
        final Intent intent = new Intent();
        intent.setAction("men.couinati.aghanihazina.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("men.couinati.aghanihazina.extra.FROM_URI", url);
        intent.putExtra("men.couinati.aghanihazina.extra.TO_PATH", file);
        sendBroadcast(intent);
    }

    /**
     * Sends a broadcast to indicate that downloading of the file has been completed
     */
    void broadcastDownloaded(final String url, final String file, final boolean autoplay) {
        final Intent intent = new Intent();
        intent.setAction("men.couinati.aghanihazina.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("men.couinati.aghanihazina.extra.FROM_URI", url);
        intent.putExtra("men.couinati.aghanihazina.extra.TO_PATH", file);
        intent.putExtra("men.couinati.aghanihazina.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Sends a broadcast to indicate an error for a file, with a message
     */
    void broadcastErrorMessage(final String file, final String message) {
        final Intent intent = new Intent();
        intent.setAction("men.couinati.aghanihazina.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("men.couinati.aghanihazina.extra.ERROR_MESSAGE", message);
        intent.putExtra("men.couinati.aghanihazina.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Sends a broadcast to indicate an error
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("men.couinati.aghanihazina.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries no ERROR_MESSAGE and an empty FILE, so a listener cannot tell which item or file
        // failed.
        intent.putExtra("men.couinati.aghanihazina.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Sends a broadcast to indicate an error for a file
     */
    void broadcastErrorFile(final String file) {
        final Intent intent = new Intent();
        intent.setAction("men.couinati.aghanihazina.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("men.couinati.aghanihazina.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Sends a broadcast to indicate that the cache has been loaded
     */
    void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("men.couinati.aghanihazina.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("men.couinati.aghanihazina.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Sends a broadcast to indicate that the cache has been saved
     */
    void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("men.couinati.aghanihazina.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("men.couinati.aghanihazina.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Sends a broadcast to indicate that an item's status has changed
     */
    void broadcastStatusChange(final String uriString, final CacheStatus status) {
        final Intent intent = new Intent();
        intent.setAction("men.couinati.aghanihazina.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The enum is sent by name() as a plain string extra; a listener needs CacheStatus.valueOf
        // to turn it back into a status.
        intent.putExtra("men.couinati.aghanihazina.extra.STATUS", status.name());
        intent.putExtra("men.couinati.aghanihazina.extra.FILE", uriString);
        sendBroadcast(intent);
    }

    /**
     * Checks if the cache contains an item
     *
     * @return true if present
     */
    @Override
    public final boolean contains(final String uriString) {
        // All the store methods below forward to the map when it exists; once onDestroy has nulled
        // it, each returns a neutral default (false, empty string, CacheItem.empty(),
        // CacheStatus.NONE) or does nothing.
        return cache != null ? cache.contains(uriString) : false;
    }

    /**
     * Returns the path for caching mp3 files.
     *
     * @return cache path
     */
    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    /**
     * Returns a cache item
     *
     * @param uriString item's key
     * @return cache item
     */
    @Override
    public final CacheItem getItem(final String uriString) {
        return cache != null ? cache.getItem(uriString) : CacheItem.empty();
    }

    /**
     * Returns the path to a cache item's file
     *
     * @param uriString item's key
     * @return path to item
     */
    @Override
    public final String getFilePath(final String uriString) {
        return cache != null ? cache.getFilePath(uriString) : "";
    }

    @Override
    public final String getFileName(final String uriString) {
        return cache != null ? cache.getFileName(uriString) : "";
    }

    @Override
    public final String createFilePath(final String uriString) {
        return cache != null ? cache.createFilePath(uriString) : "";
    }

    /**
     * Returns a cache item's status
     *
     * @param uriString item's key
     * @return item's status
     */
    @Override
    public final CacheStatus getStatus(final String uriString) {
        return cache != null ? cache.getStatus(uriString) : CacheStatus.NONE;
    }

    @Override
    public final boolean isCached(final String uriString) {
        return cache != null ? cache.isCached(uriString) : false;
    }

    @Override
    public final void setFileExists(final String uriString, final boolean value) {
        // Writes are dropped while the cache is null, for example after onDestroy.
        if (cache != null) {
            cache.setFileExists(uriString, value);
        }
    }

    @Override
    public final void setFilePath(final String uriString, final String filePath) {
        if (cache != null) {
            cache.setFilePath(uriString, filePath);
        }
    }

    @Override
    public final void setProgress(final String uriString, final int value) {
        if (cache != null) {
            cache.setProgress(uriString, value);
        }
    }

    @Override
    public final void setProgressStatus(final String uriString, final int value, final CacheStatus status) {
        if (cache != null) {
            cache.setProgressStatus(uriString, value, status);
        }
    }

    @Override
    public final void setStatus(final String uriString, final CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uriString, status);
        }
    }

    /**
     * Sets a change listener for the cache
     *
     * @param value a cache listener
     */
    @Override
    public final void setListener(final CacheListener value) {
        // Replaces any earlier listener; passing null clears it.
        listener = value;
    }

    /**
     * Cancels a running download
     *
     * @param fromUri item's key
     */
    public final void cancelDownload(final String fromUri) {
        // A null or empty uri, or a null cache, is ignored without any reply.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            final CacheStatus status = cache.getStatus(fromUri);
            // A cancel request goes out only when the item is DOWNLOADING; an item in any other
            // state, QUEUED included, is left alone.
            if (status != CacheStatus.QUEUED && status == CacheStatus.DOWNLOADING) {
                // The cancel goes to FileDownloader as a service command carrying the uri. Its
                // CANCELLED broadcast comes back to FileDownloaderReceiver, which sets the item's
                // status to CANCELLED.
                final Intent intent = new Intent("men.couinati.aghanihazina.FileDownloader.action.CANCEL");
                intent.setClass(this, FileDownloader.class);
                intent.putExtra("men.couinati.aghanihazina.extra.FROM_URI", fromUri);
                startService(intent);
            }
        }
    }

    /**
     * Deletes an item file
     *
     * @param fromUri item's key
     * @return true if deleting
     */
    public final boolean deleteItem(final String fromUri) {
        // The result is true whenever a cached item passes the checks, even if its stored path is
        // empty and nothing is done.
        boolean result = true;
        // The device must be online, as NetworkUtils.isOnline reports; offline, with a null cache
        // or with an empty uri, the method returns false and changes nothing.
        if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isOnline()) {
            final boolean isCached = cache.isCached(fromUri);
            if (isCached) {
                final String toPath = cache.getFilePath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    // An existing file is deleted in the background. FileDeleteCallback gets the
                    // service, the uri and the path so it can update the item when the task ends.
                    if (new File(toPath).exists()) {
                        new FileDeleteTask(new FileDeleteCallback(this, fromUri, toPath)).execute(toPath);
                    } else {
                        // The file is already missing on disk, so the item is marked as having no
                        // file and set to READY at once, without a task.
                        cache.setFileExists(fromUri, false);
                        cache.setStatus(fromUri, CacheStatus.READY);
                    }
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Download and cache a certain uri
     *
     * @param fromUri   uri to download
     * @param overwrite if true, overwrite existing
     * @param autoplay  if true, autoplay after download is done
     * @return true if an item was added to the queue
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {
        // Returns true if the file was already cached on disk or a download was started; returns
        // false for an empty uri, a null cache or no network.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite false, a cached item whose file still exists is served from disk.
            // With overwrite true this check is skipped and a new download always starts, if
            // online.
            if (!overwrite && cache.isCached(fromUri)) {
                // file is already in the cache, it's at file path
                final String filePath = cache.getFilePath(fromUri);
                final File file = new File(filePath);
                if (file.exists()) {
                    // No download starts here. The item is set READY and ALREADY_IN_CACHE carries
                    // the same uri, path and autoplay fields as DOWNLOADED, so a listener can
                    // handle both the same way.
                    cache.setStatus(fromUri, CacheStatus.READY);

                    Intent intent = new Intent();
                    intent.setAction("men.couinati.aghanihazina.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("men.couinati.aghanihazina.extra.FROM_URI", fromUri);
                    intent.putExtra("men.couinati.aghanihazina.extra.TO_PATH", filePath);
                    intent.putExtra("men.couinati.aghanihazina.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
                // the file is in the cache, but not at file path location: download it again
            }
            // only if we are online
            if (NetworkUtils.isOnline()) {
                // QUEUED marks the wait before FileDownloader reports back; its DOWNLOADING
                // broadcast later moves the item to DOWNLOADING.
                cache.setStatus(fromUri, CacheStatus.QUEUED);

                final File mp3CacheFile = new File(cache.getCachePath());
                // Creates the cache directory if needed; the boolean result is ignored, since the
                // directory may already exist.
                mp3CacheFile.mkdirs();

                // A new target path is made and stored on the item, and TO_PATH is then read back
                // from the cache, so the downloader writes where the item points.
                final String toPath = cache.createFilePath(fromUri);

                cache.setFilePath(fromUri, toPath);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("men.couinati.aghanihazina.extra.FROM_URI", fromUri);
                intent.putExtra("men.couinati.aghanihazina.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("men.couinati.aghanihazina.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("men.couinati.aghanihazina.extra.AUTOPLAY", autoplay);
                // The downloader always gets false here; the overwrite argument only decides
                // whether the cached-file check above is skipped.
                intent.putExtra("men.couinati.aghanihazina.extra.OVERWRITE", false); // no overwriting
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("men.couinati.aghanihazina.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                return true;
            }
        }

        return false;
    }

    /**
     * Save the cache to file
     *
     * @param filename name of file to save to
     */
    private void startSaving(final String filename) {
        // Saving is skipped for a null or empty name, a null cache, or a file already being saved.
        // The cast means the cache must be an AudioCacheMap to be put in the intent.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            // create an intent to save the cache to the file
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("men.couinati.aghanihazina.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("men.couinati.aghanihazina.extra.FILENAME", filename);

            // The flags are set before the service starts, so the saver's reply can be matched
            // against savingFilename.
            saving = true;
            savingFilename = filename;
            startService(intent);
        }
    }

    /**
     * Load the cache from file
     *
     * @param filename name of file to load from
     */
    final void startLoading(final String filename) {
        // A second request for a file already loading is ignored until that load's reply clears
        // loadingFilename.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFilename)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("men.couinati.aghanihazina.extra.FILENAME", filename);

            loading = true;
            loadingFilename = filename;
            startService(intent);
            // The file being loaded now no longer needs to wait as pending.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * For example, with a.dat loaded, switchCache("b.dat") sets pendingFilename to b.dat and saves
     * a.dat; the saver's reply for a.dat then calls startLoading("b.dat"). loadedFilename stays
     * a.dat until LOADED arrives.
     */
    public final void switchCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (loadedFilename == null || loadedFilename.length() == 0) {
                // we never loaded, therefore, nothing to save
                startLoading(filename);
            } else if (!filename.equals(loadedFilename)) {
                // we are switching caches
                // save current cache, then load in the other
                // queue the file for future loading
                pendingFilename = filename;
                // If a.dat is already being saved, startSaving skips it; the pending name is still
                // picked up when that save's reply arrives.
                startSaving(loadedFilename);
            } else {
                // Asking for the file that is already loaded cancels any pending switch.
                pendingFilename = "";
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new AudioCacheBinder(this);
    }

    /**
     * Initializes the cache, creates the broadcast receivers
     */
    @Override
    public void onCreate() {
        // A missing map, or the shared EMPTY instance, is replaced with a new map, so later
        // changes never go into the shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new CacheChangeListener(this));

        // The filter covers the four FileDownloader actions that FileDownloaderReceiver handles;
        // the null check keeps a second registration from happening.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("men.couinati.aghanihazina.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("men.couinati.aghanihazina.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("men.couinati.aghanihazina.FileDownloader.broadcast.CANCELLED");
            filter.addAction("men.couinati.aghanihazina.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("men.couinati.aghanihazina.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("men.couinati.aghanihazina.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("men.couinati.aghanihazina.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Save state starts clean whenever the saver receiver is registered, so no earlier
                // name blocks startSaving.
                saving = false;
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("men.couinati.aghanihazina.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("men.couinati.aghanihazina.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("men.couinati.aghanihazina.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // Load state starts clean whenever the loader receiver is registered, so no
                // earlier name blocks startLoading.
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * Registers a receiver for broadcasts sent from within this application
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // From Android 13 (TIRAMISU) the flag overload is used; RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters the broadcast receivers
     */
    @Override
    public void onDestroy() {
        // Each receiver is unregistered once and nulled, so a later onCreate on the same object
        // registers a fresh one.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // save the currently loaded cache before destruction
        startSaving(loadedFilename);

        // Detaching the listener stops the map from calling back into this service once the
        // service is gone.
        if (cache != null) {
            cache.setListener(null);
        }
        // From here on the delegating store methods return their defaults, and download,
        // deleteItem, startSaving and startLoading do nothing.
        cache = null;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START and SET_ITEM need no action; every other known action maps to one service method,
        // and unknown actions are ignored.
        final String action = intent.getAction();
        if (action.equals("men.couinati.aghanihazina.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("men.couinati.aghanihazina.AudioCache.action.SAVE_CACHE")) {
            final String filename = intent.getStringExtra("men.couinati.aghanihazina.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name; loading uses
            // the same default below.
            startSaving(filename == null || filename.length() == 0 ? "men.couinati.aghanihazina_cache.dat" : filename);
        } else if (action.equals("men.couinati.aghanihazina.AudioCache.action.LOAD_CACHE")) {
            final String filename = intent.getStringExtra("men.couinati.aghanihazina.extra.FILENAME");
            startLoading(filename == null || filename.length() == 0 ? "men.couinati.aghanihazina_cache.dat" : filename);
        } else if (action.equals("men.couinati.aghanihazina.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("men.couinati.aghanihazina.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("men.couinati.aghanihazina.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("men.couinati.aghanihazina.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("men.couinati.aghanihazina.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("men.couinati.aghanihazina.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("men.couinati.aghanihazina.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, Android does not restart the service for
        // this command.
        return START_NOT_STICKY;
    }

    /**
     * Receiver for downloader events.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Keeps the owning service so events can update its cache and send its broadcasts.
         */
        final AudioCacheService service;

        public FileDownloaderReceiver(final AudioCacheService someService) {
            service = someService;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("men.couinati.aghanihazina.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("men.couinati.aghanihazina.extra.FROM_URI");
                // Events for uris that are null, empty or not in the current map are ignored; this
                // also drops events for maps replaced by a load.
                if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("men.couinati.aghanihazina.extra.TO_PATH");
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(fromUri, toPath);
                }
            }
            if ("men.couinati.aghanihazina.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("men.couinati.aghanihazina.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("men.couinati.aghanihazina.extra.TO_PATH");
                    // The file is marked present before the DOWNLOADED status is set. The autoplay
                    // flag from the downloader's broadcast is passed on unchanged.
                    service.cache.setFileExists(fromUri, true);
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra("men.couinati.aghanihazina.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if ("men.couinati.aghanihazina.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("men.couinati.aghanihazina.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    // Only the status changes here; this receiver sends no AudioCache broadcast
                    // for a cancelled download.
                    service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }
            } else if ("men.couinati.aghanihazina.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("men.couinati.aghanihazina.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    // The item is set to ERROR before any broadcast, so listeners that read the
                    // status see the failure.
                    service.cache.setStatus(fromUri, CacheStatus.ERROR);

                    final String errorMessage = intent.getStringExtra("men.couinati.aghanihazina.extra.ERROR_MESSAGE");
                    // A non-empty message goes to broadcastErrorFile; without one, broadcastError
                    // sends ERROR with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        service.broadcastErrorFile(errorMessage);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Receiver for cache saver events.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Keeps the owning service so save replies can clear its saving state and start a pending
         * load.
         */
        final AudioCacheService service;

        public AudioCacheSaverReceiver(final AudioCacheService someService) {
            service = someService;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("men.couinati.aghanihazina.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("men.couinati.aghanihazina.extra.FILENAME");
                // Only replies for the file being saved count. Saved, cancelled and error replies
                // all clear the saving state the same way, and each then starts any pending load.
                if (filename != null && filename.equals(service.savingFilename)) {
                    service.broadcastSaved(filename);
                    service.saving = false;
                    service.savingFilename = "";
                    // this is here because the user asked for a cache to be loaded while another was being saved
                    if (service.pendingFilename != null && service.pendingFilename.length() > 0) {
                        service.startLoading(service.pendingFilename);
                        service.pendingFilename = "";
                    }
                }
            } else if ("men.couinati.aghanihazina.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("men.couinati.aghanihazina.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFilename)) {
                    service.broadcastCancelled(filename);
                    service.saving = false;
                    service.savingFilename = "";
                    // this is here because the user asked for a cache to be loaded while another was being saved
                    if (service.pendingFilename != null && service.pendingFilename.length() > 0) {
                        service.startLoading(service.pendingFilename);
                        service.pendingFilename = "";
                    }
                }
            } else if ("men.couinati.aghanihazina.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("men.couinati.aghanihazina.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFilename)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFilename = "";
                    // this is here because the user asked for a cache to be loaded while another was being saved
                    if (service.pendingFilename != null && service.pendingFilename.length() > 0) {
                        service.startLoading(service.pendingFilename);
                        service.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver for cache loader events.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Keeps the owning service so load replies can replace its map and clear its loading
         * state.
         */
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(final AudioCacheService someService) {
            service = someService;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("men.couinati.aghanihazina.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("men.couinati.aghanihazina.extra.FILENAME");
                // Only replies for the file being loaded are handled. On success the map from the
                // intent replaces the service's map, and the old map and its listener are dropped.
                if (filename != null && filename.equals(service.loadingFilename)) {
                    service.loadedFilename = filename;
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("men.couinati.aghanihazina.extra.AUDIO_CACHE");
                    // A pending entry for the file just loaded is cleared so no second load starts
                    // for it.
                    if (filename.equals(service.pendingFilename)) {
                        service.pendingFilename = "";
                    }

                    // The new map needs its own listener, because the one set in onCreate stays on
                    // the map that was replaced.
                    service.cache.setListener(new CacheLoadedListener(this));

                    service.broadcastLoaded(filename);
                    service.loading = false;
                    service.loadingFilename = "";
                }
            } else if ("men.couinati.aghanihazina.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("men.couinati.aghanihazina.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFilename)) {
                    // A cancelled or failed load leaves loadedFilename and the current map as they
                    // were; only the loading state is cleared.
                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.loadingFilename = "";
                }
            } else if ("men.couinati.aghanihazina.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("men.couinati.aghanihazina.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFilename)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFilename = "";
                }
            }
        }
    }
}
