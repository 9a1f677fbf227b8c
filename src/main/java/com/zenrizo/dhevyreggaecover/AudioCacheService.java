/*
 * Keeps an in-memory map of cached audio items for one selected cache file. It starts separate
 * services to load, save, download and update cache files, and four inner receivers react to their
 * local broadcasts. Results are re-sent to clients as AudioCache broadcasts through the
 * LocalBroadcastManager. The instance fields are shared state across these paths: currentFileName
 * and cacheMap, the loading, saving and next file names that stop duplicate work, and
 * pendingDownloads and activeDownloads that decide when to save and leave the foreground. A static
 * registry lets the loader and saver exchange maps with this service by file name. onCreate must
 * run before any broadcast arrives, because it sets the broadcast manager and registers the
 * receivers.
 */
package com.zenrizo.dhevyreggaecover;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients can bind, and onBind hands out a ServiceBinder around this instance, or they can send
 * start intents handled in onStartCommand. Both routes reach the same download, delete and
 * cache-file methods.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Handles results from the loader service. A plain LOADED is accepted only for the current
     * file. A LOADED that carries MERGE_AND_DELETE makes the loaded map absorb the current map's
     * items, adopts it as the current map, then deletes the loaded file and marks it as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action may be null; calling equals on the constant keeps that case on the else
            // path without an exception.
            String action = intent.getAction();
            if("com.zenrizo.dhevyreggaecover.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.FILENAME");
                // Broadcasts without a file name, or with an empty one, are ignored on this path.
                if(fileName != null && fileName.length() > 0) {
                    if(intent.getBooleanExtra("com.zenrizo.dhevyreggaecover.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one and delete the merged file
                        if(fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                            // The loaded map is looked up in the static registry by name. If
                            // nothing is registered under that name, the file is neither deleted
                            // nor marked, and no LOADED broadcast goes out.
                            AudioCacheMap loadedMap = AudioCacheService.getCacheMap(fileName);
                            if(loadedMap != null) {
                                if(loadedMap != null) {
                                    // Rewires the adopted map's callbacks, so its deletions and
                                    // status changes reach this service's broadcasts.
                                    loadedMap.mapListener = AudioCacheService.this.mapListener;
                                    loadedMap.statusListener = AudioCacheService.this.statusBroadcaster;
                                    // The current map's items are merged into the loaded map,
                                    // which then replaces the current map.
                                    if(loadedMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        loadedMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }

                                    AudioCacheService.this.cacheMap = loadedMap;
                                    // The merged map is registered under the current file name, so
                                    // the next save of the current file writes the merged content.
                                    AudioCacheService.putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. That is the file being merged away.
                                final File file = AudioCacheService.this.getFileStreamPath(fileName);
                                final String absolutePath = file.getAbsolutePath();
                                if(file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {
                                        }
                                    }).execute(absolutePath);
                                }

                                // The persistent flag makes mergeCache skip this name from now on,
                                // even after a restart. Removing the registry entry drops the last
                                // lookup path to the old map.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if(fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(fileName);
                                }

                                // Stamping a change makes hasChanged true, so the next
                                // saveCurrentCache writes the merged result.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(fileName);
                            }
                        }
                    }
                    else {
                        // A LOADED for a file the service has since switched away from is dropped.
                        // switchToFile picks up whatever map is now registered under the name. If
                        // that map is a different object from the current one, the items gathered
                        // while loading are merged into it.
                        if(fileName.equals(AudioCacheService.this.currentFileName)) {
                            AudioCacheService.this.switchToFile(fileName, true);
                            // Clears a deferred load of the same name, so the saver receiver does
                            // not load this file a second time.
                            if(fileName.equals(AudioCacheService.this.nextFileName)) {
                                AudioCacheService.this.nextFileName = "";
                            }

                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                            // Resetting the guard lets startLoader load this name again later.
                            AudioCacheService.this.loadingFileName = "";
                        }

                    }
                }
            }
            else {
                String fileName;
                // A cancellation is reported only for the file this service is loading; it then
                // clears the guard.
                if("com.zenrizo.dhevyreggaecover.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    fileName = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.FILENAME");
                    if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastCancelled(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }

                }
                else {
                    if("com.zenrizo.dhevyreggaecover.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        fileName = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.FILENAME");
                        // For a merge load, a missing file is recorded in preferences so
                        // mergeCache stops retrying it. No error broadcast is sent for merge
                        // loads.
                        if(intent.getBooleanExtra("com.zenrizo.dhevyreggaecover.extra.MERGE_AND_DELETE", false)) {
                            AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                        }
                        else if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                            AudioCacheService.this.broadcastError();
                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                    else if("com.zenrizo.dhevyreggaecover.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                        fileName = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.FILENAME");
                        // Errors of merge loads are neither reported nor recorded as not found, so
                        // a later mergeCache tries the same file again.
                        if(!intent.getBooleanExtra("com.zenrizo.dhevyreggaecover.extra.MERGE_AND_DELETE", false)) {
                            if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                                AudioCacheService.this.broadcastError();
                                AudioCacheService.this.loadingFileName = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the saver service, matched by savingFileName. On every end (saved,
     * cancelled or error) the guard is cleared and a deferred load waiting in nextFileName is
     * started, so that load begins only after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if("com.zenrizo.dhevyreggaecover.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.FILENAME");
                if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // After this stamp, hasChanged compares later changes against the moment the
                    // saver reported back. For example, a change at 1000 followed by a save
                    // reported at 1200 leaves hasChanged false.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.zenrizo.dhevyreggaecover.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FILENAME", fileName);
                    // Re-sent under the AudioCache action, so clients listen only to this
                    // service's actions.
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.nextFileName != null && AudioCacheService.this.nextFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.nextFileName);
                        AudioCacheService.this.nextFileName = "";
                    }
                }
            }
            else if("com.zenrizo.dhevyreggaecover.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.FILENAME");
                if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.nextFileName != null && AudioCacheService.this.nextFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.nextFileName);
                        AudioCacheService.this.nextFileName = "";
                    }
                }
            }
            else if("com.zenrizo.dhevyreggaecover.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.FILENAME");
                if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.nextFileName != null && AudioCacheService.this.nextFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.nextFileName);
                        AudioCacheService.this.nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater service, which receives downloads that belong to a cache file other than
     * the current one. When a pending key ends, it leaves pendingDownloads and activeDownloads
     * drops by one. When the count reaches zero, the current cache is saved and the foreground
     * notification is removed.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if("com.zenrizo.dhevyreggaecover.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.PATH");
                    // Autoplay fires before the bookkeeping. A PendingIntent that its owner has
                    // already cancelled throws CanceledException, which is swallowed, so the
                    // download still completes.
                    if(intent.getBooleanExtra("com.zenrizo.dhevyreggaecover.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenrizo.dhevyreggaecover.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // The pending path returns early, so broadcastDownloaded is not sent twice.
                    if(AudioCacheService.this.isPending(key)) {
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                // The set is dropped when empty; isPending and addPending both
                                // accept a null set.
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        // The count is clamped at zero, so extra end events cannot push it
                        // negative. For example, with one active download the count goes from 1 to
                        // 0, the cache is saved and stopForeground(true) removes the notification.
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }

                        return;
                    }

                    // A key that was not pending is still reported, so listeners learn where the
                    // file is.
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            }
            else if("com.zenrizo.dhevyreggaecover.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.KEY");
                if(key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if(AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if(AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }

            }
            else if("com.zenrizo.dhevyreggaecover.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.KEY");
                if(key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if(AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if(AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Maps downloader events onto the current map. An event counts when it came from a download
     * started under the current file name, or when its uri is also an item of the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.AUDIO_CACHE_FILENAME");
            // Example: a download is started while the current file is "a", then selectCache("b")
            // runs. Its events carry "a", so isCurrentCache is false. They update "b" only if b's
            // map holds the uri, and a finished download is forwarded to the updater for "a".
            boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);

            if("com.zenrizo.dhevyreggaecover.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(uri))) {
                    String path = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    // download() already added the uri. Adding it again here leaves a single entry
                    // in the set.
                    AudioCacheService.this.addPending(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.zenrizo.dhevyreggaecover.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.TO_PATH", path);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // Deliberately not chained with else. This branch handles DOWNLOADED completely and
            // returns before the branches below are tested.
            if("com.zenrizo.dhevyreggaecover.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(isCurrentCache || AudioCacheService.this.cacheMap.hasItem(uri)) {
                        String path = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setCached(uri, true);
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        if(intent.getBooleanExtra("com.zenrizo.dhevyreggaecover.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenrizo.dhevyreggaecover.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Computed before the removal below, because once removed the uri would no
                        // longer count as pending.
                        boolean wasPending = isCurrentCache || AudioCacheService.this.isPending(uri);
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        // Only downloads counted by download() are counted down. These are taken
                        // to be those from the current file or still pending.
                        if(wasPending) {
                            AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                            if(AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // This can run in addition to the update above. When the uri is also in the
                    // current map, both the current map and the other cache file record the
                    // download.
                    if(!isCurrentCache) {
                        // The download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.TO_PATH");
                        if(cacheFileName != null && !cacheFileName.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            // The downloader's extras are copied first. The three keys put
                            // afterwards override any copied values with the checked ones.
                            Intent updateIntent = new Intent("com.zenrizo.dhevyreggaecover.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.KEY", uri);
                            updateIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.PATH", path);
                            // ContextCompat starts a foreground service on Android O and later,
                            // and a plain service before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }

                return;
            }

            if("com.zenrizo.dhevyreggaecover.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(uri))) {
                    // Missing extras default to 0. With max and progress both 0,
                    // NotificationCompat shows no progress bar.
                    long progressBytes = intent.getLongExtra("com.zenrizo.dhevyreggaecover.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.zenrizo.dhevyreggaecover.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.TO_PATH");
                    String fileName = "";
                    if(path != null) {
                        // Strip the directory part of the path
                        fileName = path;
                        // A backslash is only looked for when no forward slash exists. Example: "/data/cache/song.mp3" becomes "song.mp3"; a path
                        // with neither separator is shown unchanged.
                        int separatorIndex = fileName.lastIndexOf('/');
                        if(separatorIndex < 0) {
                            separatorIndex = fileName.lastIndexOf('\\');
                        }

                        if(separatorIndex >= 0) {
                            fileName = fileName.substring(separatorIndex + 1);
                        }
                    }

                    // The byte counts are cast to int for the notification. A total above
                    // 2,147,483,647 bytes wraps when cast.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress(((int)totalBytes), ((int)progressBytes), false).build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification instead of adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if("com.zenrizo.dhevyreggaecover.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(uri))) {
                    // The status is set whenever the uri matches. The pending bookkeeping follows
                    // only for current or pending downloads, as in the other end events.
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    if(isCurrentCache || AudioCacheService.this.isPending(uri)) {
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if("com.zenrizo.dhevyreggaecover.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(uri))) {
                    // The item's status is set to ERROR first, then an error broadcast goes out.
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.ERROR_MESSAGE");
                    // A downloader message is forwarded with the uri when present; otherwise the
                    // generic error broadcast carries an empty FILE extra.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(uri, errorMessage);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }

                    if(isCurrentCache || AudioCacheService.this.isPending(uri)) {
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    LocalBroadcastManager localBroadcastManager;
    /**
     * The map for currentFileName. The constructor creates it and onDestroy sets it to null, so
     * the public accessors check for null.
     */
    private AudioCacheMap cacheMap;
    /**
     * A static registry shared by every instance in the process. It is created lazily as a
     * ConcurrentHashMap and is how the loader and saver find a map by file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Stays empty until selectCache switches to a file; downloads record it as the owning cache
     * file.
     */
    private String currentFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheMap.MapListener mapListener;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * The uris of downloads in progress. It is null whenever it would be empty.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The file name the saver is working on. startSaver will not start a second save of the same
     * name until the saver reports back.
     */
    private String savingFileName;
    /**
     * statusBroadcaster is attached to every adopted map. statusListener, when set, receives the
     * same callbacks after the broadcast.
     */
    private StatusListener statusBroadcaster;
    private StatusListener statusListener;
    /**
     * The save time is compared with lastChangeTime in hasChanged.
     */
    private long lastSaveTime;
    /**
     * The file name the loader is working on, used to match loader replies and to skip duplicate
     * loads.
     */
    private String loadingFileName;
    private long lastChangeTime;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Counts downloads started by download() that have not ended. The foreground notification
     * stays up while this count is above zero.
     */
    private int activeDownloads;
    /**
     * A load waiting for the running save to end; the saver receiver starts it and clears it.
     */
    private String nextFileName;

    public AudioCacheService() {
        super();
        this.currentFileName = "";
        this.nextFileName = "";
        // The map listener is created first, because the map built below needs it at construction.
        this.mapListener = new AudioCacheMap.MapListener() {
            @Override
            public void onFileDeleted(String uri, String path, boolean deleted) {
                // Called when the map removes an item's file. On success it broadcasts DELETED;
                // otherwise it broadcasts an error whose message names the path.
                if(deleted) {
                    AudioCacheService.this.broadcastDeleted(uri, path);
                    return;
                }

                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        };
        // statusBroadcaster is still null at this point, so it is attached to this map later, in
        // onCreate.
        this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.mapListener);
        this.statusBroadcaster = new StatusListener() {
            @Override
            public void onStatusChanged(String file, CacheItem.Status status) {
                // Every status change stamps lastChangeTime, so any change marks the cache as
                // unsaved for hasChanged.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent statusIntent = new Intent();
                statusIntent.setAction("com.zenrizo.dhevyreggaecover.AudioCache.broadcast.STATUS_CHANGE");
                statusIntent.addCategory("android.intent.category.DEFAULT");
                statusIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.STATUS", status.name());
                statusIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FILE", file);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(statusIntent);
                if(AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(file, status);
                }
            }
        };
    }

    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call counts one more active download. Calling startForeground again with the same id
     * replaces the shown notification instead of stacking another.
     */
    private void startForegroundNotification(Notification notification) {
        this.activeDownloads = this.activeDownloads + 1;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers or unregisters a map by file name, and ignores empty names. A null map removes the
     * entry, because ConcurrentHashMap does not accept null values.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if(fileName != null && fileName.length() > 0) {
            if(AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }

            if(AudioCacheService.cacheMaps != null) {
                if(map != null) {
                    AudioCacheService.cacheMaps.put(fileName, map);
                }
                else {
                    AudioCacheService.cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null ? AudioCacheService.cacheMaps.get(fileName) : null;
    }

    /**
     * The flag is stored under "notfound_" plus the name, for example "notfound_songs.dat", in
     * private mode. It persists across restarts.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply updates the in-memory preferences at once and writes to disk
                    // asynchronously.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under its name before starting the saver, so the saver can find the map by
     * name. A second call for the name already being saved is dropped: for example, two quick
     * saves of "a" start the saver once.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if(fileName != null && fileName.length() > 0) {
            if(map != null) {
                if(!fileName.equals(this.savingFileName)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.putCacheMap(fileName, map);
                    saverIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FILENAME", fileName);
                    this.savingFileName = fileName;
                    ContextCompat.startForegroundService(this, saverIntent);
                }
            }
        }
    }

    /**
     * Makes fileName current. If no map is registered for it, a fresh empty map is registered,
     * made current and a load is started. Otherwise the registered map is adopted, absorbing the
     * current map's items only when merge is true.
     */
    private void switchToFile(String fileName, boolean merge) {
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if(map == null) {
            // The empty map takes effect at once, so downloads made while loading land in it. The
            // later LOADED merges them into the loaded map.
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.mapListener);
            this.cacheMap.statusListener = this.statusBroadcaster;
            AudioCacheService.putCacheMap(fileName, this.cacheMap);
            this.startLoader(fileName);
        }
        else {
            map.mapListener = this.mapListener;
            map.statusListener = this.statusBroadcaster;
            // selectCache passes false after persisting the old file, so the old file's items do
            // not leak into the new one.
            if((merge) && this.cacheMap != null && map != this.cacheMap) {
                map.mergeFrom(this.cacheMap);
            }

            this.cacheMap = map;
        }

        this.currentFileName = fileName;
    }

    /**
     * Reads the flag that markNotFound writes; it returns false for an empty name.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null) {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }
        }

        return notFound;
    }

    /**
     * Starts a save only when something has changed since the last completed save.
     */
    private void saveCurrentCache() {
        if(this.hasChanged()) {
            this.startSaver(this.currentFileName, this.cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenrizo.dhevyreggaecover.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again later.
        return true;
    }

    /**
     * Registers the current map under its name and saves it. selectCache calls this before
     * switching away from the current file.
     */
    private void persistCurrent() {
        AudioCacheService.putCacheMap(this.currentFileName, this.cacheMap);
        this.saveCache(this.currentFileName);
    }

    /**
     * Example: with lastChangeTime 1000 and lastSaveTime 900 this is true. After a save is
     * reported at 1200 it is false until the next change.
     */
    private boolean hasChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /** Another file than the current one is saved from its own registered map. */
    private void saveCache(String fileName) {
        // A null name selects the current map, but startSaver then drops the call, because it
        // needs a non-empty name.
        this.startSaver(fileName, fileName == null || fileName.equals(this.currentFileName) ? this.cacheMap : AudioCacheService.getCacheMap(fileName));
    }

    /**
     * Creates the ArraySet on the first pending uri, after an earlier removal set it to null.
     */
    private void addPending(String uri) {
        if(this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(uri);
    }

    /**
     * Skips empty names and the name already being loaded, and clears a deferred load of the same
     * name. Replies arrive through AudioCacheLoaderReceiver.
     */
    final void startLoader(String fileName) {
        if(fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            this.startService(loaderIntent);
            if(fileName.equals(this.nextFileName)) {
                this.nextFileName = "";
            }
        }
    }

    /**
     * These setters forward to the current map and do nothing once onDestroy has cleared it. The
     * map's status callbacks then reach statusBroadcaster.
     */
    public final void setItemProgress(String uri, int progress) {
        if(this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress);
        }
    }

    public final void setItemProgress(String uri, int progress, CacheItem.Status status) {
        if(this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress, status);
        }
    }

    public final void setItemStatus(String uri, CacheItem.Status status) {
        if(this.cacheMap != null) {
            this.cacheMap.setStatus(uri, status);
        }
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenrizo.dhevyreggaecover.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    public final void setItemCached(String uri, boolean cached) {
        if(this.cacheMap != null) {
            this.cacheMap.setCached(uri, cached);
        }
    }

    /**
     * Returns true when the uri is already pending, already cached with its file on disk, or
     * queued now; returns false otherwise. Only a download queued now raises activeDownloads and
     * shows the foreground notification, which its end in a receiver lowers again.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Repeated requests for a uri that is still downloading return at once, without a second
        // download.
        if(this.isPending(uri)) {
            return true;
        }

        if(this.cacheMap != null && uri != null && uri.length() > 0) {
            // With overwrite set, the cached check is skipped. A cached item whose file has
            // disappeared falls through and is downloaded again.
            if(!overwrite && this.cacheMap.isCached(uri)) {
                String path = this.cacheMap.getPath(uri);
                if(new File(path).exists()) {
                    this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                    this.broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }

            // When storage is unavailable the method returns false without counting a download or
            // showing the notification.
            if(StorageHelper.isStorageAvailable()) {
                // The notification starts before the downloader, which raises activeDownloads.
                // Each end event in the receivers lowers the count again.
                this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                this.cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                new File(this.cacheMap.getDirectory()).mkdirs();
                String path = this.cacheMap.createPath(uri);
                this.cacheMap.setPath(uri, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.TO_PATH", this.cacheMap.getPath(uri));
                downloadIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.AUTOPLAY", autoplay);
                // Records which cache file the download belongs to. FileDownloaderReceiver
                // compares it with currentFileName to decide isCurrentCache.
                downloadIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                downloadIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    downloadIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The overwrite argument only decides whether the cached check above is skipped;
                // the downloader is always given false.
                downloadIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                // Lists text/html as a type the downloader is to reject.
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.zenrizo.dhevyreggaecover.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                this.startService(downloadIntent);
                this.addPending(uri);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns an empty string once onDestroy has cleared the map.
     */
    public final String getCacheDirectory() {
        if(this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        }

        return "";
    }

    /**
     * Example: with the directory "/x/audio", the name "a.mp3" gives "/x/audio/a.mp3".
     */
    public final String getCacheFilePath(String fileName) {
        return new File(this.getCacheDirectory(), fileName).getPath();
    }

    final void broadcastDeleted(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenrizo.dhevyreggaecover.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the same ERROR action as broadcastErrorMessage, but with an empty FILE extra and no
     * message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenrizo.dhevyreggaecover.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Merges another cache file into the current one in the background. It skips the current file
     * and names flagged as not found. It does not touch loadingFileName, so a merge load neither
     * blocks nor is blocked by a regular load. Replies take the MERGE_AND_DELETE path in
     * AudioCacheLoaderReceiver.
     */
    public final void mergeCache(String fileName) {
        if(fileName.length() > 0 && !AudioCacheService.isNotFound(this, fileName) && !fileName.equals(this.currentFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FILENAME", fileName);
            loaderIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.MERGE_AND_DELETE", true);
            this.startService(loaderIntent);
        }
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenrizo.dhevyreggaecover.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * If no file is current yet, it switches with merge, so items gathered before any file was
     * chosen carry over. Example: current "a", select "b": "a" is saved and "b" is adopted without
     * merging. After onDestroy cleared the map, it switches without saving.
     */
    public final void selectCache(String fileName) {
        if(fileName.length() > 0) {
            if(this.cacheMap != null) {
                if(fileName.equals(this.currentFileName)) {
                    return;
                }

                if(this.currentFileName == null || this.currentFileName.length() <= 0) {
                    this.switchToFile(fileName, true);
                    return;
                }

                this.persistCurrent();
            }

            this.switchToFile(fileName, false);
        }
    }

    final boolean isPending(String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    public final boolean download(String uri) {
        return this.download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The pending and count bookkeeping happens
     * when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if(this.cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = this.cacheMap.getStatus(uri);
            if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.zenrizo.dhevyreggaecover.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once a deletion is started or recorded, not when it has finished; the outcome
     * arrives as a DELETED or ERROR broadcast. A cached item with an empty path also returns true
     * with nothing changed.
     */
    public final boolean deleteItem(final String uri) {
        if(this.cacheMap != null && uri != null && uri.length() > 0 && StorageHelper.isStorageAvailable() && this.cacheMap.isCached(uri)) {
            final String path = this.cacheMap.getPath(uri);
            if(path != null && path.length() > 0) {
                if(new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            if(deleted) {
                                AudioCacheService.this.cacheMap.setCached(uri, false);
                                AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(uri, path);
                                return;
                            }

                            AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }
                else {
                    // When the file is already gone, only the map is updated, and no DELETED
                    // broadcast is sent.
                    this.cacheMap.setCached(uri, false);
                    this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null once the map has been cleared.
     */
    public final CacheItem getItem(String uri) {
        if(this.cacheMap != null) {
            return this.cacheMap.getItem(uri);
        }

        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        if(this.cacheMap != null) {
            return this.cacheMap.hasItem(uri);
        }

        return false;
    }

    public final boolean isCached(String uri) {
        if(this.cacheMap != null) {
            return this.cacheMap.isCached(uri);
        }

        return false;
    }

    public final String getPath(String uri) {
        if(this.cacheMap != null) {
            return this.cacheMap.getPath(uri);
        }

        return "";
    }

    public final String getFileName(String uri) {
        if(this.cacheMap != null) {
            return this.cacheMap.getFileName(uri);
        }

        return "";
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenrizo.dhevyreggaecover.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenrizo.dhevyreggaecover.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Built once and reused, so the content text and progress stay as last set until changed.
     * download resets the text to empty. The channel id must match the channel that onCreate
     * creates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because the receivers registered below and every broadcast method use it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The static directory is shared by all maps and points to an "audio" folder under the
        // external cache directory.
        AudioCacheMap.directory = new File(this.getExternalCacheDir(), "audio").getPath();
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; earlier versions use the builder
        // settings alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Downloads show quietly and not on the lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // A null or shared empty map is replaced with a fresh one, so status changes are never
        // attached to the shared instance.
        if(this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY_MAP) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.mapListener);
        }

        // Attached here because the constructor built the map before statusBroadcaster existed.
        this.cacheMap.statusListener = this.statusBroadcaster;
        // The null checks register each receiver only once per instance.
        if(this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.zenrizo.dhevyreggaecover.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.zenrizo.dhevyreggaecover.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.zenrizo.dhevyreggaecover.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.zenrizo.dhevyreggaecover.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.zenrizo.dhevyreggaecover.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        if(this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.zenrizo.dhevyreggaecover.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.zenrizo.dhevyreggaecover.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.zenrizo.dhevyreggaecover.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // savingFileName is first set to an empty string here, as is loadingFileName
                // below. Until then both are null, and the equals checks against them fail.
                this.savingFileName = "";
            }
        }

        if(this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.zenrizo.dhevyreggaecover.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.zenrizo.dhevyreggaecover.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.zenrizo.dhevyreggaecover.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.zenrizo.dhevyreggaecover.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFileName = "";
            }
        }

        if(this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.zenrizo.dhevyreggaecover.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.zenrizo.dhevyreggaecover.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.zenrizo.dhevyreggaecover.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Unregisters the receivers first, then saves, then detaches the listeners. The saver's reply
     * to this last save no longer reaches this instance.
     */
    @Override
    public void onDestroy() {
        if(this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if(this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if(this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveCurrentCache();

        if(this.cacheMap != null) {
            // Detached because the map may still be held in the static registry, and it must no
            // longer call into this destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.mapListener = null;
        }

        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only makes sure the service is running, and SET_ITEM is accepted without action;
        // every other action is dispatched below.
        String action = intent.getAction();
        if(!action.equals("com.zenrizo.dhevyreggaecover.AudioCache.action.START")) {
            String fileName;
            if(action.equals("com.zenrizo.dhevyreggaecover.AudioCache.action.SAVE_CACHE")) {
                fileName = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.FILENAME");
                // A missing or empty name falls back to the current file. If no file is current
                // either, saveCache then does nothing.
                if((fileName == null || fileName.length() == 0) && (this.currentFileName != null && this.currentFileName.length() > 0)) {
                    fileName = this.currentFileName;
                }

                // With ONLY_IF_CHANGED, the save runs only when hasChanged is true; without it,
                // the save always runs.
                if(!intent.getBooleanExtra("com.zenrizo.dhevyreggaecover.extra.ONLY_IF_CHANGED", false) || (this.hasChanged())) {
                    this.saveCache(fileName);
                }
            }
            else if(action.equals("com.zenrizo.dhevyreggaecover.AudioCache.action.LOAD_CACHE")) {
                fileName = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.FILENAME");
                if((fileName == null || fileName.length() == 0) && (this.currentFileName != null && this.currentFileName.length() > 0)) {
                    fileName = this.currentFileName;
                }

                this.startLoader(fileName);
            }
            else if(!action.equals("com.zenrizo.dhevyreggaecover.AudioCache.action.SET_ITEM")) {
                if(action.equals("com.zenrizo.dhevyreggaecover.AudioCache.action.DOWNLOAD")) {
                    // Takes the same path as the bound download call; its boolean result is not
                    // used here.
                    this.download(intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.FROM_URI"), intent.getBooleanExtra("com.zenrizo.dhevyreggaecover.extra.OVERWRITE", false), intent.getBooleanExtra("com.zenrizo.dhevyreggaecover.extra.AUTOPLAY", false), intent.getParcelableExtra("com.zenrizo.dhevyreggaecover.extra.AUTOPLAY_INTENT"));
                }
                else if(action.equals("com.zenrizo.dhevyreggaecover.AudioCache.action.DELETE")) {
                    this.deleteItem(intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.FROM_URI"));
                }
            }
        }

        // The service is not restarted with a null intent after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
}
