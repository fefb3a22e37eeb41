/*
 * Keeps an audio download cache in a Service: a map of cache items keyed by URI string, which
 * separate loader and saver services read from and write to a named file, and which a downloader
 * service fills. Requests arrive as onStartCommand actions or as direct calls from bound clients,
 * and each one becomes an Intent that starts the matching worker service. Three inner receivers
 * take the workers' result broadcasts, update the map and the loading or saving bookkeeping, and
 * rebroadcast the outcome under this service's own action names. Switching cache files follows a
 * set order: the current file is saved first, and the pending file is loaded only after the saver
 * reports back. The CacheSession methods forward to the current map and return neutral defaults
 * once it is gone.
 */
package com.melnedex.pbdsmguiyw;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.melnedex.pbdsmguiyw.CacheItem.CacheState;
import com.melnedex.pbdsmguiyw.DeleteFileTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheSession by forwarding to the map held in cache, so callers can query item state
 * through the service even though a completed load may swap the map underneath.
 */
public class AudioCacheService extends Service implements CacheSession {
    
    private final Handler handler = new Handler();
    
    /**
     * Name of the file the current map was loaded from. It stays empty until a load succeeds, and
     * requestPlay treats empty as no cache file in use.
     */
    private String cacheFileName = "";
    
    /**
     * File to load once the running save finishes. requestPlay sets it when switching files, and
     * it is cleared when that load starts or completes.
     */
    private String pendingFileName = "";
    
    private boolean loading;
    /**
     * File the loader is working on. Loader results for any other name are ignored, and a second
     * request for the same name does not start the loader twice.
     */
    private String loadingFileName;
    
    private boolean saving;
    /**
     * File the saver is working on. Saver results for any other name are ignored, and a repeated
     * save of the same name is not started while one is running.
     */
    private String savingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private CacheListener statusListener;
    
    /**
     * Current cache map. It starts as a fresh map, is replaced by the map a successful load
     * delivers, and is set to null in onDestroy, after which every delegate falls back to its
     * default.
     */
    private CacheSession cache = new AudioCacheMap();
    
    public AudioCacheService() {
        super();
    }
    
    /**
     * On Android 13 and later the receiver is registered as not exported, so broadcasts from other
     * apps cannot reach it. The three-argument overload does not exist on earlier releases, which
     * use the plain call.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
    
    /**
     * Starts the saver service for the given cache file, unless that file is already being saved.
     */
    private final void saveCache(String filename) {
        // A null or empty name means no file is loaded, so there is nothing to save.
        if(filename != null && filename.length() > 0) {
        // The map is sent as a parcelable extra, so it must be an AudioCacheMap. A save already
        // running for the same name blocks a duplicate, but a save for a different name still
        // starts.
        if(cache != null && !filename.equals(savingFileName)) {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            saverIntent.putExtra("com.melnedex.pbdsmguiyw.extra.AUDIO_CACHE", ((AudioCacheMap)cache));
            saverIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            startService(saverIntent);
        }
        }
    }
    
    /**
     * Starts the loader service for the given cache file, unless that file is already being loaded.
     */
    final void loadCache(String filename) {
        // A null or empty name is ignored, and a load already running for the same name is not
        // restarted.
        if(filename != null && filename.length() > 0) {
        if(cache != null && !filename.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(AudioCacheService.this, com.melnedex.pbdsmguiyw.AudioCacheLoader.class);
            loaderIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FILENAME", filename);
            loading = true;
            loadingFileName = filename;
            startService(loaderIntent);
            // Starting the pending file's load fulfils the switch request, so the pending name is
            // dropped to keep the saver receiver from loading it a second time.
            if(filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
        }
    }
    
    /**
     * Returns true when the file is already present or a download was started, and false for an
     * empty URI, no map, or caching turned off in preferences. Example: a cached URI whose file
     * still exists, with override false, only has its status set to READY and gets an
     * ALREADY_IN_CACHE broadcast; if the file was removed from disk, the call drops through and
     * downloads it again.
     */
    public final boolean download(final String uriString, boolean override, final boolean autoplay) {
        if(cache == null || uriString == null || uriString.length() == 0) {
            return false;
        }
        if(!override && cache.isCached(uriString)) {
            String path = cache.getItemPath(uriString);
            if(new File(path).exists()) {
                cache.setItemStatus(uriString, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.melnedex.pbdsmguiyw.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", uriString);
                intent.putExtra("com.melnedex.pbdsmguiyw.extra.TO_PATH", path);
                intent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        // Marking the item QUEUED first gives it a status entry before the downloader reports
        // back, and the directory is created before a path inside it is handed out.
        if(CachePreferences.isCacheEnabled()) {
                    cache.setItemStatus(uriString, CacheItem.CacheState.QUEUED);
                    
                    File dir = new File(cache.getCacheDirectory());
                    dir.mkdirs();
                    // The new path is stored on the item and then read back for the extra, so the
                    // downloader writes exactly where the map points.
                    String path = cache.createItemPath(uriString);
                    cache.setItemPath(uriString, path);
                    
                    //start downloading the file
                    Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                    downloadIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", uriString);
                    downloadIntent.putExtra("com.melnedex.pbdsmguiyw.extra.TO_PATH", cache.getItemPath(uriString));
                    downloadIntent.putExtra("com.melnedex.pbdsmguiyw.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", autoplay);
                    // The downloader always gets OVERWRITE false here; the override argument only
                    // decides whether the already-cached shortcut above is skipped.
                    downloadIntent.putExtra("com.melnedex.pbdsmguiyw.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<String>();
                    mimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.melnedex.pbdsmguiyw.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(downloadIntent);

                    return true;
        }
        return false;
    }
    
    /**
     * Sends the ERROR action without an ERROR_MESSAGE extra; it is used when a worker fails
     * without giving details.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melnedex.pbdsmguiyw.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnedex.pbdsmguiyw.extra.FILE", "");
        sendBroadcast(intent);
    }
    
    /**
     * Relays a map status change as a STATUS_CHANGE broadcast, with the status sent as its enum
     * name so receivers can rebuild it with CacheState.valueOf.
     */
    final void broadcastStatus(String uriString, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.melnedex.pbdsmguiyw.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnedex.pbdsmguiyw.extra.STATUS", status.name());
        intent.putExtra("com.melnedex.pbdsmguiyw.extra.FILE", uriString);
        sendBroadcast(intent);
    }
    
    /**
     * Makes filename the active cache file. Example: with nothing loaded, a.dat is loaded at once.
     * With a.dat loaded and b.dat requested, b.dat becomes pending and a.dat is saved, and the
     * saver receiver loads b.dat when that save ends in success, cancellation or error. Requesting
     * a.dat again clears any pending switch.
     */
    public final void requestPlay(String filename) {
        if(filename.length() > 0) {
            if(cacheFileName == null || cacheFileName.length() == 0) {
                loadCache(filename);
            } else if(!filename.equals(cacheFileName)) {
                pendingFileName = filename;
                saveCache(this.cacheFileName);
            } else {
                pendingFileName = "";
            }
        }
    }
    
    /**
     * Only an item whose status is DOWNLOADING gets a cancel request; queued or finished items are
     * left alone. The outcome arrives later as the downloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String uriString) {
        if(cache != null && uriString != null && uriString.length() > 0) {
            CacheState currentStatus = cache.getItemStatus(uriString);
            if(currentStatus != CacheState.QUEUED && currentStatus == CacheState.DOWNLOADING) {
                Intent downloaderIntent = new Intent("com.melnedex.pbdsmguiyw.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloaderIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", uriString);
                startService(downloaderIntent);
            }
        }
    }
    
    /**
     * Returns true whenever caching is enabled and the URI is cached, even before the asynchronous
     * delete has finished, and also when the stored path is empty and nothing is done; it returns
     * false otherwise. A file already gone from disk is just marked not downloaded and READY, with
     * no DELETED broadcast.
     */
    public final boolean deleteCachedFile(final String uriString) {
        if(cache == null || uriString == null || uriString.length() == 0) {
            return false;
        } else {
            if(CachePreferences.isCacheEnabled()) {
                if(cache.isCached(uriString)) {
                    final String path = cache.getItemPath(uriString);
                    if(path != null && path.length() > 0) {
                        File file = new File(path);
                        if(file.exists()) {
                            // The delete runs in DeleteFileTask. Its callback either updates the
                            // map and broadcasts DELETED, or broadcasts an error whose message
                            // names the path.
                            DeleteFileTask task = new DeleteFileTask(new DeleteCallback() {

                                @Override
                                public void onResult(boolean successful) {
                                    if(successful) {
                                        cache.setItemDownloaded(uriString, false);
                                        cache.setItemStatus(uriString, CacheState.READY);
                                        broadcastDeleted(uriString, path);
                                    } else {
                                        broadcastDeletionError(uriString, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                                
                            });
                            task.execute(path);
                        } else {
                            cache.setItemDownloaded(uriString, false);
                            cache.setItemStatus(uriString, CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Broadcasts that a file is deleted, when response to a deletion request.
     */
    final void broadcastDeleted(String uriString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melnedex.pbdsmguiyw.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", uriString);
        intent.putExtra("com.melnedex.pbdsmguiyw.extra.TO_PATH", path);
        sendBroadcast(intent);
    }
    
    /**
     * Shared by the loader and saver receivers to report a cancelled load or save of the named
     * cache file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melnedex.pbdsmguiyw.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnedex.pbdsmguiyw.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
    
    /**
     * Broadcasts that a file deletion attempt failed.
     */
    final void broadcastDeletionError(String uriString, String message) {
        // Uses the same ERROR action as broadcastError but adds the message and the URI of the
        // item that could not be deleted.
        Intent intent = new Intent();
        intent.setAction("com.melnedex.pbdsmguiyw.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.melnedex.pbdsmguiyw.extra.FILE", uriString);
        sendBroadcast(intent);
    }
    
    /**
     * Handles results from the saver service. All three outcomes end the save the same way: the
     * saving state is cleared and, if requestPlay queued a switch, the pending file is loaded, so
     * a failed or cancelled save still completes the switch.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.melnedex.pbdsmguiyw.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.FILENAME");
                // A result for any name other than the one being saved is stale and ignored.
                if(filename != null && filename.equals(savingFileName)) {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction("com.melnedex.pbdsmguiyw.AudioCache.broadcast.SAVED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FILENAME", filename);
                    sendBroadcast(responseIntent);
                    // Clearing savingFileName lets a later save of the same file start again.
                    saving = false;
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        // loadCache already drops the pending name when it matches. The clear
                        // after the call only matters when the load was skipped because that file
                        // was already loading.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if("com.melnedex.pbdsmguiyw.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if("com.melnedex.pbdsmguiyw.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
        
    }

    /**
     * Handles results from the loader service. Only the result for loadingFileName is acted on,
     * and every outcome clears the loading state so the same file can be requested again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.melnedex.pbdsmguiyw.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName)) {
                    // A successful load makes the delivered map the current cache and records its
                    // file name, which later saves and requestPlay compare against.
                    cacheFileName = filename;
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.melnedex.pbdsmguiyw.extra.AUDIO_CACHE");
                    if(filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    
                    // The listener attached in onCreate belongs to the replaced map, so the new
                    // map gets its own listener, which rebroadcasts status changes and forwards
                    // them to the client listener.
                    cache.setStatusListener(new CacheListener() {

                        @Override
                        public void onStatusChanged(String uriString, CacheState status) {
                            broadcastStatus(uriString, status);
                            if(statusListener != null) {
                                statusListener.onStatusChanged(uriString, status);
                            }
                        }
                        
                    });
                    
                    Intent responseIntent = new Intent();
                    responseIntent.setAction("com.melnedex.pbdsmguiyw.AudioCache.broadcast.LOADED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FILENAME", filename);
                    sendBroadcast(responseIntent);
                    loading = false;
                    loadingFileName = "";
                }
            } else if("com.melnedex.pbdsmguiyw.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if("com.melnedex.pbdsmguiyw.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
        
    }

    /**
     * Maps the downloader's progress broadcasts onto item statuses and rebroadcasts them under
     * AudioCache actions. Broadcasts for URIs the current map has no item for are dropped, for
     * example after a load has replaced the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // DOWNLOADING is tested in its own if. Since an intent carries a single action, at
            // most one branch below still runs.
            if("com.melnedex.pbdsmguiyw.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uriString = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI");
                if(uriString != null && uriString.length() > 0) {
                    if(cache.hasItem(uriString)) {
                        String path = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.TO_PATH");
                        cache.setItemStatus(uriString, CacheState.DOWNLOADING);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.melnedex.pbdsmguiyw.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", uriString);
                        downloadingIntent.putExtra("com.melnedex.pbdsmguiyw.extra.TO_PATH", path);
                        sendBroadcast(downloadingIntent);
                    }
                }
                
            }
            if ("com.melnedex.pbdsmguiyw.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uriString = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI");
                if(uriString != null && uriString.length() > 0) {
                    if(cache.hasItem(uriString)) {
                        String path = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.TO_PATH");
                        // The item is flagged as downloaded before its status changes, so anything
                        // reacting to the DOWNLOADED status already sees the flag set.
                        cache.setItemDownloaded(uriString, true);
                        cache.setItemStatus(uriString, CacheState.DOWNLOADED);
                        // The autoplay flag given to download travels through the downloader and
                        // is passed on unchanged in the DOWNLOADED broadcast.
                        boolean autoplay = intent.getBooleanExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
                        Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction("com.melnedex.pbdsmguiyw.AudioCache.broadcast.DOWNLOADED");
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", uriString);
                        downloadedIntent.putExtra("com.melnedex.pbdsmguiyw.extra.TO_PATH", path);
                        downloadedIntent.putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", autoplay);
                        sendBroadcast(downloadedIntent);
                    }
                }
            } else if ("com.melnedex.pbdsmguiyw.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriString = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI");
                if(uriString != null && uriString.length() > 0) {
                    if(cache.hasItem(uriString)) {
                        // A cancel only changes the item's status; no CANCELLED broadcast is sent
                        // from here.
                        cache.setItemStatus(uriString, CacheState.CANCELLED);
                    }
                }
            } else if ("com.melnedex.pbdsmguiyw.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI");
                if(uriString != null && uriString.length() > 0) {
                    if(cache.hasItem(uriString)) {
                        cache.setItemStatus(uriString, CacheState.ERROR);
                        
                        // When the downloader supplied a message, it is forwarded in the FILE
                        // extra; without one, the generic error is sent instead.
                        String message = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE");
                        if(message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.melnedex.pbdsmguiyw.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.melnedex.pbdsmguiyw.extra.FILE", message);
                            sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
        
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder constructed with this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // EMPTY is treated like null and replaced with a fresh map before a listener is attached.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Each status change in the map is rebroadcast and then passed to the client listener set
        // through setStatusListener, if there is one.
        cache.setStatusListener(new CacheListener() {

            @Override
            public void onStatusChanged(String uriString, CacheState status) {
                broadcastStatus(uriString, status);
                if(statusListener != null) {
                    statusListener.onStatusChanged(uriString, status);
                }
            }
            
        });
        
        //add the broadcast receivers
        if(downloaderReceiver == null) {
            // Each receiver is registered only once; the null checks keep a repeated onCreate from
            // adding a second registration. The loading and saving state starts cleared alongside
            // its receiver.
            IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melnedex.pbdsmguiyw.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melnedex.pbdsmguiyw.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melnedex.pbdsmguiyw.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }
        
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melnedex.pbdsmguiyw.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melnedex.pbdsmguiyw.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                saving = false;
                savingFileName = "";
            }
        }
        
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melnedex.pbdsmguiyw.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melnedex.pbdsmguiyw.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melnedex.pbdsmguiyw.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Each action names one request. START and SET_ITEM do nothing here beyond making sure the
        // service has been created.
        if(action.equals("com.melnedex.pbdsmguiyw.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.melnedex.pbdsmguiyw.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                // A missing or empty name falls back to the default cache file, for saving and
                // loading alike.
                filename = "com.melnedex.pbdsmguiyw_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.melnedex.pbdsmguiyw.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                filename = "com.melnedex.pbdsmguiyw_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.melnedex.pbdsmguiyw.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.melnedex.pbdsmguiyw.AudioCache.action.DOWNLOAD")) {
            String uriString = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.melnedex.pbdsmguiyw.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false);
            download(uriString, overwrite, autoplay);
        } else if(action.equals("com.melnedex.pbdsmguiyw.AudioCache.action.DELETE")) {
            String uriString = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI");
            deleteCachedFile(uriString);
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them had unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so the result of the final save below is no longer
        // received.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        
        // The current map is saved under its file name before it is dropped. The saving state was
        // cleared above when the saver receiver was registered, so the duplicate check does not
        // block this save; with no file loaded, the save is skipped.
        saveCache(cacheFileName);
        
        if(cache != null) {
            // The map's listener is detached so status changes no longer reach this destroyed
            // service.
            cache.setStatusListener(null);
        }
        cache = null;
    }

    @Override
    public final CacheItem getItem(String uriString) {
        // When cache is null after onDestroy, each getter returns a neutral value (an empty item,
        // false, NONE or an empty string) and each setter does nothing.
        return cache != null ? cache.getItem(uriString) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uriString) {
        return cache != null ? cache.hasItem(uriString) : false;
    }

    @Override
    public final boolean isCached(String uriString) {
        return cache != null ? cache.isCached(uriString) : false;
    }

    @Override
    public final CacheState getItemStatus(String uriString) {
        return cache != null ? cache.getItemStatus(uriString) : CacheState.NONE;
    }

    @Override
    public final String getItemPath(String uriString) {
        return cache != null ? cache.getItemPath(uriString) : "";
    }

    @Override
    public final String getItemName(String uriString) {
        return cache != null ? cache.getItemName(uriString) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final String createItemPath(String uriString) {
        return cache != null ? cache.createItemPath(uriString) : "";
    }

    @Override
    public final void setStatusListener(CacheListener listener) {
        // Stores only the client listener. The map keeps the internal listener that calls it, so
        // replacing the map on load does not lose it.
        statusListener = listener;
    }

    @Override
    public final void setItemProgress(String uriString, int progress) {
        if(cache != null) {
            cache.setItemProgress(uriString, progress);
        }
    }

    @Override
    public final void setItemProgressStatus(String uriString, int progress, CacheState status) {
        if(cache != null) {
            cache.setItemProgressStatus(uriString, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String uriString, CacheState status) {
        if(cache != null) {
            cache.setItemStatus(uriString, status);
        }
    }

    @Override
    public final void setItemPath(String uriString, String path) {
        if(cache != null) {
            cache.setItemPath(uriString, path);
        }
    }

    @Override
    public final void setItemDownloaded(String uriString, boolean downloaded) {
        if(cache != null) {
            cache.setItemDownloaded(uriString, downloaded);
        }
    }
    
}
