/*
 * Keeps the in-memory audio cache map for the current cache file and coordinates four worker
 * services: a downloader, a saver, a loader and an updater. Requests arrive as start intents or as
 * calls through the binder, and the workers report back through local broadcasts that the four
 * inner receivers handle. startDownload raises a foreground notification and the activeDownloads
 * counter, and each terminal download event lowers it again. At zero, the map is saved if it
 * changed after the last save began, and the notification is removed. Maps are handed between
 * components through a static registry keyed by cache file name, so the worker intents carry only
 * names.
 */
package com.elrerex.camilacabellosongs;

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
 * Besides start intents, bound callers reach the public methods through the binder returned by
 * onBind; every item accessor delegates to the current map in the cache field.
 */
public class AudioCacheService extends Service implements TrackLoadTask {
    /**
     * Start-command actions matched in onStartCommand; an intent with any other action does
     * nothing and still returns START_NOT_STICKY.
     */
    private static final String ACTION_START = "com.example.camilacabellosongs.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.example.camilacabellosongs.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.example.camilacabellosongs.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.example.camilacabellosongs.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.example.camilacabellosongs.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.example.camilacabellosongs.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends to the rest of the app; each is sent with
     * CATEGORY_DEFAULT.
     */
    private static final String ACTION_STATUS_CHANGE = "com.example.camilacabellosongs.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ACTION_DOWNLOADING = "com.example.camilacabellosongs.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "com.example.camilacabellosongs.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_ALREADY_IN_CACHE = "com.example.camilacabellosongs.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_LOADED = "com.example.camilacabellosongs.AudioCache.broadcast.LOADED";
    private static final String ACTION_SAVED = "com.example.camilacabellosongs.AudioCache.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "com.example.camilacabellosongs.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_DELETED = "com.example.camilacabellosongs.AudioCache.broadcast.DELETED";
    private static final String ACTION_ERROR = "com.example.camilacabellosongs.AudioCache.broadcast.ERROR";

    /**
     * Extra keys shared with the worker services: download events carry FROM_URI and TO_PATH,
     * updater events carry KEY and PATH, and saver and loader events carry FILENAME.
     */
    private static final String EXTRA_FILENAME = "com.example.camilacabellosongs.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.example.camilacabellosongs.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_FROM_URI = "com.example.camilacabellosongs.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.camilacabellosongs.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.example.camilacabellosongs.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.example.camilacabellosongs.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.example.camilacabellosongs.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.camilacabellosongs.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.example.camilacabellosongs.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.example.camilacabellosongs.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.camilacabellosongs.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_KEY = "com.example.camilacabellosongs.extra.KEY";
    private static final String EXTRA_PATH = "com.example.camilacabellosongs.extra.PATH";
    private static final String EXTRA_STATUS = "com.example.camilacabellosongs.extra.STATUS";
    private static final String EXTRA_FILE = "com.example.camilacabellosongs.extra.FILE";
    private static final String EXTRA_PROGRESS_BYTES = "com.example.camilacabellosongs.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.example.camilacabellosongs.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.camilacabellosongs.extra.ERROR_MESSAGE";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.camilacabellosongs.extra.MERGE_AND_DELETE";

    private static final String NOTIFICATION_CHANNEL_AUDIO_CACHE = "audio_cache";
    /**
     * Capacity passed to every AudioCacheMap this service creates, both directly and through
     * getDefaultCacheSize.
     */
    private static final int MAX_CACHE_ITEM_COUNT = 1024;

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file the current map belongs to, empty until setCurrentCache runs. It is
     * the default file for save and load requests and is stamped on each download intent, so
     * download events can be matched back to this map.
     */
    String currentFileName = "";
    /**
     * Raised once per startDownload call that gets past the pending check. Lowered by the terminal
     * download events, or by startDownload itself when it starts no download, and clamped at 0.
     * When it reaches 0, any unsaved changes are saved and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Optional second receiver of item status changes, called after the broadcast whenever it is
     * non-null.
     */
    private TrackLoadTask.StatusListener listener;

    /**
     * isSaveNeeded compares this with lastSaveTime; the status listener stamps it on every item
     * status change, and a merged or loaded map stamps it as well.
     */
    private long lastChangeTime;
    /**
     * Set from saverStartTime, not from the time of the SAVED broadcast: with a save starting at
     * 1000, a change at 1500 and SAVED arriving at 2000, lastSaveTime becomes 1000 < 1500, so the
     * change is still written later.
     */
    private long lastSaveTime;
    /** When the pending save started: a change after it is not known to be in the saved file. */
    private long saverStartTime;
    /**
     * URIs whose download this service started or saw begin; created lazily by addPendingUrl and
     * set back to null whenever it becomes empty, so every reader checks for null first.
     */
    private Set<String> pendingUrls;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file with a save in flight, or empty. startSaver refuses to start a second save
     * of the same name, and the saver receiver ignores outcomes for other names.
     */
    private String saverPendingFile;
    /**
     * Same role for loads: startLoader skips a name already loading, and the loader's CANCELLED,
     * FILE_NOT_FOUND and ERROR outcomes count only when they match this name.
     */
    private String loaderPendingFile;
    /**
     * A load request that arrived while the same file was being saved; the saver receiver starts
     * it after any save outcome for that file.
     */
    private String queuedLoadFile = "";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Static, so it is shared by every instance in the process and outlives onDestroy; created
     * lazily in putCacheMap as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Attached to each map that becomes current. It reports each file deletion as a DELETED
     * broadcast, or as an ERROR broadcast carrying a message with the path.
     */
    private AudioCacheMap.FileDeleteListener cacheDeleteListener = new AudioCacheMap.FileDeleteListener() {

        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (!success) {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            } else {
                broadcastDeleted(key, path);
            }
        }
    };

    /**
     * Created at field initialisation. onCreate replaces it only when it is null or the shared
     * EMPTY_CACHE, and onDestroy sets it to null, after which the public accessors return empty
     * defaults.
     */
    AudioCacheMap cache = new AudioCacheMap(MAX_CACHE_ITEM_COUNT, cacheDeleteListener);

    /**
     * Attached to the current map as its status listener. Because it stamps lastChangeTime on
     * every status change, even a QUEUED or DOWNLOADING transition makes the next saveIfNeeded
     * write the map.
     */
    private TrackLoadTask.StatusListener cacheStatusListener = new TrackLoadTask.StatusListener() {

        // Callbacks arrive with the cache file name and the new state; the state goes into the
        // broadcast by its enum name.
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, fileName);
            broadcastManager.sendBroadcast(intent);
            if (null != listener) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Handles outcomes of the updater service, which records downloads that belong to other cache
     * files. Only keys still in pendingUrls affect activeDownloads, so outcomes for downloads this
     * service never counted leave the counter alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.example.camilacabellosongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if (null != key && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    // The autoplay PendingIntent is fired before any bookkeeping; a cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (null != pendingIntent) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending key is dropped, announced and counted down; a key that was not
                    // pending is still announced as DOWNLOADED but leaves the counter alone.
                    if (isPendingUrl(key)) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        // Same countdown as the other terminal events: decrement, clamp at 0, and
                        // at 0 save changes if needed and leave the foreground, removing the
                        // notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.camilacabellosongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // The updater's CANCELLED and ERROR outcomes only release a pending key and count
                // down; unlike SAVED, nothing is broadcast for them.
                key = intent.getStringExtra(EXTRA_KEY);
                if (null != key && key.length() > 0) {
                    if (isPendingUrl(key)) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.camilacabellosongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if (null != key && key.length() > 0) {
                    if (isPendingUrl(key)) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles events from the downloader. isCurrentFile holds when the event was stamped with the
     * current cache file name; events for other files are still applied when their key already
     * exists in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            // This is the cache file name startDownload puts on the downloader intent; it may be
            // null for downloads that were not started with one.
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrentFile = null != fileName && fileName.equals(currentFileName);
            // DOWNLOADING is tested in its own if, ahead of the else-if chain below; an intent
            // with this action matches nothing in that chain.
            if ("com.example.camilacabellosongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != key && key.length() > 0) {
                    if (isCurrentFile || cache.hasCacheItem(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Setting the state goes through the map's status listener, so this both
                        // broadcasts STATUS_CHANGE and stamps lastChangeTime.
                        cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADING);

                        // Marks the key pending so the later terminal event for it is treated as
                        // this service's download. activeDownloads is not raised here, and any
                        // decrement below zero is clamped back to 0.
                        addPendingUrl(key);
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_DOWNLOADING);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, key);
                        broadcast.putExtra(EXTRA_TO_PATH, path);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.example.camilacabellosongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != key && key.length() > 0) {
                    if (isCurrentFile || cache.hasCacheItem(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The flag goes true when a download lands and false when deleteCache
                        // removes the file.
                        cache.setItemFlag(key, true);
                        cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (null != pendingIntent) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key is removed below, because after removal
                        // isPendingUrl would report false and the count would not go down.
                        boolean decrementDownloads = isCurrentFile || isPendingUrl(key);
                        // The key leaves pendingUrls even when no decrement is due.
                        if (null != pendingUrls) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (decrementDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file: let the updater record it there
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Every one of the name, key and path must be non-empty; fileName is
                        // non-null and different from currentFileName on this branch.
                        if (null != fileName && !fileName.isEmpty() && null != key && !key.isEmpty() && null != path && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.example.camilacabellosongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied, autoplay ones included,
                            // and the file name, key and path are then set under the keys the
                            // updater reads.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, fileName);
                            updaterIntent.putExtra(AudioCacheService.EXTRA_KEY, key);
                            updaterIntent.putExtra(AudioCacheService.EXTRA_PATH, path);

                            // Started as a foreground service, matching how the saver is started.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.example.camilacabellosongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification; neither the cache map nor the counters
                // change.
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != key && key.length() > 0) {
                    if (isCurrentFile || cache.hasCacheItem(key)) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Keeps the text after the last separator: "/a/b/song.mp3" gives
                        // "song.mp3". A backslash is tried only when there is no slash, and with
                        // neither the whole path is shown; a null path shows an empty line.
                        String fname = "";
                        if (null != path) {
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            fname = index >= 0 ? path.substring(index + 1) : path;
                        }
                        // Reuses the shared builder and the foreground notification id, so this
                        // replaces the ongoing download notification; missing byte extras default
                        // to 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fname)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.camilacabellosongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // CANCELLED marks the item, and releases the key and counts down only when the
                // download was counted by this service.
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != key && key.length() > 0) {
                    if (isCurrentFile || cache.hasCacheItem(key)) {
                        cache.setItemStatus(key, CacheItem.CacheState.CANCELLED);

                        boolean decrementDownloads = isCurrentFile || isPendingUrl(key);
                        if (decrementDownloads) {
                            if (null != pendingUrls) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.camilacabellosongs.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != key && key.length() > 0) {
                    if (isCurrentFile || cache.hasCacheItem(key)) {
                        cache.setItemStatus(key, CacheItem.CacheState.ERROR);

                        // The downloader's message is passed on when it is non-empty; otherwise an
                        // ERROR broadcast with an empty string is sent.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (null != errorMessage && errorMessage.length() > 0) {
                            broadcastError(errorMessage);
                        } else {
                            broadcastError();
                        }

                        // Checked before removal, as in the DOWNLOADED branch, so a pending key
                        // still counts down.
                        boolean decrementDownloads = isCurrentFile || isPendingUrl(key);
                        if (decrementDownloads) {
                            if (null != pendingUrls) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles save outcomes for saverPendingFile only; every outcome for it clears that name and
     * then starts a load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.example.camilacabellosongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (null != fileName && fileName.equals(saverPendingFile)) {
                    // Only SAVED moves lastSaveTime; after CANCELLED or ERROR, isSaveNeeded keeps
                    // reporting true, so a later saveIfNeeded tries again.
                    lastSaveTime = saverStartTime;

                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                    saverPendingFile = "";
                    // The queued load starts only after saverPendingFile is cleared, so the loader
                    // reads a file that no save is still writing.
                    if (null != queuedLoadFile && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.example.camilacabellosongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (null != fileName && fileName.equals(saverPendingFile)) {

                    // Cancelled saves share the CANCELLED broadcast with cancelled loads; the file
                    // name tells them apart.
                    broadcastCancelled(fileName);
                    saverPendingFile = "";
                    if (null != queuedLoadFile && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.example.camilacabellosongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (null != fileName && fileName.equals(saverPendingFile)) {
                    broadcastError();
                    saverPendingFile = "";
                    if (null != queuedLoadFile && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }

                }
            }
        }
    }

    /**
     * Handles loader outcomes. A plain load is applied only to the current file, while a
     * merge-and-delete load folds the current map into the loaded file's map and then removes that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.example.camilacabellosongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (null != fileName && fileName.length() > 0) {
                    // In merge mode, loaderPendingFile is not consulted or cleared, so a
                    // merge-and-delete load can run while an ordinary load is pending.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean result = false;
                        // Merging a file into itself is refused, since the file would then be
                        // deleted right after.
                        if (null != fileName && fileName.length() > 0 && !fileName.equals(currentFileName)) {

                            // merge the current cache into the loaded one, then drop the loaded file
                            AudioCacheMap loadMap = AudioCacheService.getCacheMap(fileName);
                            if (null != loadMap) {
                                // The loaded map takes over both listeners, so its later status
                                // changes and deletions are reported by this service.
                                loadMap.deleteListener = cacheDeleteListener;
                                loadMap.statusListener = cacheStatusListener;
                                if (loadMap != cache && null != cache) {
                                    loadMap.mergeFrom(cache);
                                }
                                cache = loadMap;
                                // Registered under the current file's name, so the next save of
                                // the current file writes the merged map.
                                AudioCacheService.putCacheMap(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File deletedFile = getFileStreamPath(fileName);
                                String deleteFname = deletedFile.getAbsolutePath();
                                if (deletedFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });
                                    // The file is deleted on a background task whose result is
                                    // ignored; the not-found mark below is set whether or not
                                    // deletion succeeds.
                                    task.execute(deleteFname);
                                }
                                // Recorded in shared preferences, so isFileNotFound reports true
                                // for this name from then on.
                                markFileNotFound(AudioCacheService.this, fileName);
                                if (null != fileName && fileName.length() > 0 && null != cacheMaps) {
                                    // The loaded map now lives only as the current map under
                                    // currentFileName.
                                    cacheMaps.remove(fileName);
                                }
                                result = true;
                            }
                        }
                        if (result) {
                            // Stamped so the merged contents count as unsaved and are written by
                            // the next saveIfNeeded.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        setCurrentCache(fileName, true);
                        if (fileName.equals(queuedLoadFile)) {
                            queuedLoadFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                        // Only this branch clears loaderPendingFile after a successful load.
                        loaderPendingFile = "";
                    }
                }
            } else if ("com.example.camilacabellosongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (null != fileName && fileName.equals(loaderPendingFile)) {
                    broadcastCancelled(fileName);
                    loaderPendingFile = "";
                }
            } else if ("com.example.camilacabellosongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing source file is only marked as not found and no error is
                // sent; otherwise an ERROR is broadcast if this was the pending load.
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, fileName);
                } else {
                    if (null != fileName && fileName.equals(loaderPendingFile)) {
                        broadcastError();
                        loaderPendingFile = "";
                    }
                }
            } else if ("com.example.camilacabellosongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // Errors from merge-and-delete loads are ignored.
                if (!mergeAndDelete) {
                    if (null != fileName && fileName.equals(loaderPendingFile)) {
                        broadcastError();
                        loaderPendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Runs before any start command or bind, so receivers and the map are ready before the first
     * request.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the builder names this channel, so
        // it must exist there before the first foreground notification. Low importance, no badge,
        // lights or vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioManagerNotificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_AUDIO_CACHE,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            audioManagerNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioManagerNotificationChannel.setShowBadge(false);
            audioManagerNotificationChannel.enableLights(false);
            audioManagerNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioManagerNotificationChannel);
        }

        // Keeps a map already present from field initialisation and only replaces a null or the
        // shared EMPTY_CACHE one.
        if (null == cache || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        }
        // Must follow the replacement above so the listener is attached to the map actually kept.
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered only while its field is null, so a second onCreate on the
        // same instance does not register twice; onDestroy unregisters them and nulls the fields.
        if (null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter("com.example.camilacabellosongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.camilacabellosongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.camilacabellosongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.camilacabellosongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.camilacabellosongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.example.camilacabellosongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.camilacabellosongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.camilacabellosongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Reset at registration so no stale name blocks the first save.
            saverPendingFile = "";
        }

        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.example.camilacabellosongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.camilacabellosongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.camilacabellosongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.camilacabellosongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loaderPendingFile = "";
        }

        if (null == updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.example.camilacabellosongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.camilacabellosongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.camilacabellosongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * START_NOT_STICKY: if the process is killed, the service is not restarted with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String fname;
        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty name falls back to currentFileName; if that is empty too, startSaver
            // ignores the request.
            fname = intent.getStringExtra(EXTRA_FILENAME);
            if (null == fname || fname.length() == 0) {
                if (null != currentFileName && currentFileName.length() > 0) {
                    fname = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED the save happens only when a change is newer than the last save
            // start; without it the map is written unconditionally.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) ||
                    isSaveNeeded()) {

                saveCache(fname);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            fname = intent.getStringExtra(EXTRA_FILENAME);
            if (null == fname || fname.length() == 0) {
                if (null != currentFileName && currentFileName.length() > 0) {
                    fname = currentFileName;
                }
            }
            // A file that is still being saved is loaded once the saver reports an outcome.
            if (null != fname && fname.equals(saverPendingFile)) {
                queuedLoadFile = fname;
            } else {
                startLoader(fname);
            }
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Missing boolean extras default to false and a missing autoplay intent to null.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    /**
     * The counter goes up before the service enters the foreground. Each terminal download event,
     * or the end of a startDownload that started none, brings it back down.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        // Uses the same id the progress updates post to, so those updates change this foreground
        // notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName; with no current file, startSaver ignores it.
     */
    private void saveIfNeeded() {
        if (isSaveNeeded()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Unlike saveIfNeeded, this writes even when nothing changed, to whichever file name is given.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Refuses an empty name, a null map, or the name already being saved. A different name
     * replaces saverPendingFile, after which the saver receiver ignores the earlier save's
     * outcome.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (null != fileName && fileName.length() > 0 && null != cache && !fileName.equals(saverPendingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the file name, so the map is registered under that
            // name before the saver starts.
            putCacheMap(fileName, cache);
            saverIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            saverPendingFile = fileName;
            // Taken at the start of the save so changes made while the save runs are not counted
            // as saved.
            saverStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
        }
    }

    /**
     * Skips an empty name or the file already loading; unlike the saver, the loader is started as
     * an ordinary service.
     */
    final void startLoader(String fileName) {
        if (null != fileName && fileName.length() > 0 && !fileName.equals(loaderPendingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            loaderPendingFile = fileName;
            startService(loaderIntent);
            // A direct start also satisfies a load that was queued for the same file.
            if (fileName.equals(queuedLoadFile)) {
                queuedLoadFile = "";
            }
        }
    }

    /**
     * Makes the registered map for fileName current, attaching both listeners; with merge true the
     * previous current map's items are merged into it first.
     */
    final void setCurrentCache(String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        // No registered map yet: a fresh one is made current and registered at once, and a load of
        // the file is started; its LOADED broadcast calls back here with merge true.
        if (null == map) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
            cache.statusListener = cacheStatusListener;
            putCacheMap(fileName, cache);
            startLoader(fileName);
        } else {
            map.deleteListener = cacheDeleteListener;
            map.statusListener = cacheStatusListener;
            if (merge) {
                if (null != cache && map != cache) {
                    map.mergeFrom(cache);
                }
            }
            cache = map;
        }
        // Set last, but before any loader outcome can arrive, so the LOADED check against
        // currentFileName sees the new name.
        currentFileName = fileName;
    }

    /**
     * Strictly newer: a change stamped in the same millisecond as the last save start is treated
     * as saved.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * An ArraySet keeps each URI once, so repeated DOWNLOADING events for one download add
     * nothing.
     */
    private void addPendingUrl(String url) {
        if (null == pendingUrls) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * A null or unseen URI, or no pending set at all, gives false.
     */
    final boolean isPendingUrl(String url) {
        return null != pendingUrls && null != url && pendingUrls.contains(url);
    }

    /**
     * Bound callers' shortcut: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused, so text and progress from one update carry over to the next build
     * unless overwritten; startDownload clears the text to "".
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_AUDIO_CACHE)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true at once for a URI already pending, without raising the counter. Otherwise it
     * enters the foreground and counts one download, then either starts the downloader or finishes
     * in place. True means a download was started or the file was already cached and present.
     * False means no map, an empty URI, or no connection.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = true;
        if (isPendingUrl(fromUri)) {
            return result;
        }

        result = false;
        startDownloadForeground(getNotificationBuilder().setContentText("").build());
        if (null != cache && null != fromUri && fromUri.length() > 0) {
            result = true;
            // Downloads when overwrite is asked for or the URI is not cached; a cached URI whose
            // file is missing is downloaded again below.
            if (overwrite || !cache.isCachedFile(fromUri)) {

                if (result && !ConnectionUtils.isConnected()) {
                    result = false;
                }
                if (result) {
                    cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);

                    // The cache directory is created before a new item path is chosen inside it.
                    new File(cache.getCachePath()).mkdirs();
                    String filePath = cache.getNewItemPath(fromUri);
                    cache.setItemPath(fromUri, filePath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getItemPath(fromUri));
                    intent.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                    // Stamps the current cache file name so the downloader's events can be matched
                    // to this map or routed to the updater.
                    intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (null != autoplayIntent) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    // The downloader is told not to overwrite; the overwrite argument only decides
                    // whether a new download happens.
                    intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                    startService(intent);
                    addPendingUrl(fromUri);
                } else {
                    result = false;
                }
            } else {
                String path = cache.getItemPath(fromUri);
                File file = new File(path);
                // Already cached with the file on disk: the item is marked READY and
                // ALREADY_IN_CACHE is sent, with no download and result true.
                if (file.exists()) {
                    cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                } else {
                    if (result && !ConnectionUtils.isConnected()) {
                        result = false;
                    }
                    if (result) {
                        cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);

                        new File(cache.getCachePath()).mkdirs();
                        String filePath = cache.getNewItemPath(fromUri);
                        cache.setItemPath(fromUri, filePath);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getItemPath(fromUri));
                        intent.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
                        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                        intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                        if (null != autoplayIntent) {
                            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        }
                        intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                        startService(intent);
                        addPendingUrl(fromUri);
                    } else {
                        result = false;
                    }
                }
            }
        }
        // Nothing made the URI pending, so no download event will bring the count back down.
        if (!isPendingUrl(fromUri)) {
            // Undoes the increment from startDownloadForeground. For example, an already cached
            // file leaves the count at 1, then back to 0, so changes are saved and the foreground
            // is dropped at once.
            activeDownloads--;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfNeeded();
                stopForeground(true);
            }
        }
        return result;
    }

    /**
     * Returns false when there is no map, the URI is empty, there is no connection, or the URI is
     * not cached. It returns true when there is no stored path, when the file is already gone, or
     * when deletion was started.
     */
    public final boolean deleteCache(String fromUri) {
        boolean result = true;
        if (null == cache || null == fromUri || fromUri.length() == 0 || !ConnectionUtils.isConnected()) {
            return false;
        }
        if (!cache.isCachedFile(fromUri)) {
            return false;
        }
        final String path = cache.getItemPath(fromUri);
        if (null == path || path.length() == 0) {
            // A cached item without a path is left unchanged but still reports true.
            return result;
        }

        File file = new File(path);
        if (file.exists()) {

            final String key = fromUri;
            // The map is held here, because onDestroy drops the field before a late result.
            final AudioCacheMap map = cache;
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                @Override
                public void onDeleted(boolean success) {
                    if (success) {
                        map.setItemFlag(key, false);
                        map.setItemStatus(key, CacheItem.CacheState.READY);
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            // Deletion runs in the background; on success the item is unflagged, set READY and
            // DELETED is sent, and on failure an ERROR with a message is sent.
            task.execute(path);
        } else {
            // The file is already gone, so the item is reset at once and no DELETED broadcast is
            // sent.
            cache.setItemFlag(fromUri, false);
            cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
        }

        return result;

    }

    /**
     * These delegates return empty values or do nothing while no map is set, such as after
     * onDestroy.
     */
    public final String getCachePath() {
        if (null != cache) {
            return cache.getCachePath();
        }
        return "";
    }

    public final CacheItem getCacheItem(String key) {
        if (null != cache) {
            return cache.getCacheItem(key);
        }
        // Callers get CacheItem.empty() instead of null when there is no map.
        return CacheItem.empty();
    }

    public final boolean hasCacheItem(String key) {
        if (null != cache) {
            return cache.hasCacheItem(key);
        }
        return false;
    }

    public final boolean isCachedFile(String key) {
        if (null != cache) {
            return cache.isCachedFile(key);
        }
        return false;
    }

    public final void setItemFlag(String key, boolean flag) {
        if (null != cache) {
            cache.setItemFlag(key, flag);
        }
    }

    public final void setItemSize(String key, int size) {
        if (null != cache) {
            cache.setItemSize(key, size);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (null != cache) {
            cache.setItemStatus(key, status);
        }
    }

    public final void setItemSizeStatus(String key, int size, CacheItem.CacheState status) {
        if (null != cache) {
            cache.setItemSizeStatus(key, size, status);
        }
    }

    public final String getItemPath(String key) {
        if (null != cache) {
            return cache.getItemPath(key);
        }
        return "";
    }

    public final String getItemName(String key) {
        if (null != cache) {
            return cache.getItemName(key);
        }
        return "";
    }

    /**
     * Receivers are unregistered first, so outcomes of the final save started below are not
     * handled by this instance.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverPendingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderPendingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save may start a saver whose result no receiver here will see.
        saveIfNeeded();

        // The map may outlive the service in the static registry, so its listeners are detached to
        // stop it calling back into this instance.
        if (null != cache) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();


    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Also used by the updater receiver, so DOWNLOADED is sent both for downloads into this map
     * and for those recorded into another file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty string as the file.
     */
    final void broadcastError() {
        broadcastError("");
    }

    /**
     * The argument is stored under EXTRA_FILE.
     */
    final void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the message and the file key, unlike the single-argument form.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    private static final String SHARED_PREFERENCES_NAME = "AudioCacheService";
    /**
     * Prefix of the per-file boolean key: a file "cache.dat" is stored as "notfound_cache.dat".
     */
    private static final String SETTING_FILE_NOT_FOUND = "notfound_";

    /**
     * Null or empty names are skipped; apply() writes asynchronously, though later reads in the
     * same process see the value.
     */
    private static void markFileNotFound(Context context, String fileName) {
        if (null != fileName && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (null != sp) {
                SharedPreferences.Editor editor = sp.edit();
                if (null != editor) {
                    editor.putBoolean(SETTING_FILE_NOT_FOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * An empty name reports false without reading preferences; otherwise it is true once
     * markFileNotFound has run for the name.
     */
    static boolean isFileNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (null != sp) {
                result = sp.getBoolean(SETTING_FILE_NOT_FOUND + fileName, false);
            }
        }
        return result;
    }

    static int getDefaultCacheSize() {
        return MAX_CACHE_ITEM_COUNT;
    }

    /**
     * Null or empty names are ignored; a null map removes the entry instead of storing null, which
     * ConcurrentHashMap would reject.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cache) {
        if (null != fileName && fileName.length() > 0) {
            if (null == cacheMaps) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (null == cache) {
                cacheMaps.remove(fileName);
            } else {
                cacheMaps.put(fileName, cache);
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap cacheMap = null;
        if (null != fileName && fileName.length() > 0) {
            if (null != cacheMaps) {
                cacheMap = cacheMaps.get(fileName);
            }
        }
        return cacheMap;
    }
}
