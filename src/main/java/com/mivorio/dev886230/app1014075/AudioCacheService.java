/*
 * Keeps the cache of downloaded audio items for one active cache file at a time, and coordinates
 * the background services that load, save, download and update that cache. Callers work through
 * the AudioCacheApi methods. These either change the active AudioCacheMap directly or start
 * another service with an intent. The results come back as local broadcasts, which the four inner
 * receivers handle: they update the active map, the loadingFile and savingFile markers, the
 * pending-download set and the active download count, then announce the outcome again under the
 * AudioCache broadcast actions. Maps are shared with other code through a static registry keyed by
 * cache file name. A change stamp compared with a save stamp decides whether the active map still
 * needs saving, and the service stays in the foreground with a progress notification while
 * downloads it counted are running.
 */
package com.mivorio.dev886230.app1014075;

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

public class AudioCacheService extends Service
        implements AudioCacheApi
{
    /**
     * Handles the four loader actions registered in onCreate. Preload results and plain load
     * results take separate branches. A preload result folds a stored map into the active one or
     * marks its file as missing. A plain result completes a switch to currentFile, releases the
     * loadingFile marker and broadcasts the outcome.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev886230.app1014075.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("com.mivorio.dev886230.app1014075.extra.MERGE_AND_DELETE", false)) {
                        // Only preloads set MERGE_AND_DELETE.
                        boolean purge = false;
                        // A preload result for the file that is already current does nothing at
                        // all, so the current file is never deleted or marked missing here.
                        if ((filename != null) &&
                                (filename.length() > 0) &&
                                (!filename.equals(currentFile))) {
                            // When no map is registered under filename, the whole preload result
                            // is dropped: nothing is merged, deleted or marked missing, and no
                            // LOADED broadcast goes out.
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    // Steal the preloader's listeners
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusListener =
                                            statusListener;

                                    // The map that was active until now is merged into the
                                    // preloaded map before the swap. When both are the same
                                    // object, the merge is skipped.
                                    if (cacheMap != AudioCacheService.this.
                                            cacheMap) {
                                        if (AudioCacheService.this.cacheMap !=
                                                null) {
                                            // Merge the current cache into the
                                            // loaded cache
                                            cacheMap.merge(AudioCacheService.this.
                                                    cacheMap);
                                        }
                                    }

                                    // From here on the preloaded map stands for currentFile, not
                                    // for filename, which is why it is registered again under
                                    // currentFile. Example: with currentFile "a", a preload of
                                    // "old" leaves the merged map active and registered under "a",
                                    // and the "old" entry is removed from the registry further
                                    // down.
                                    AudioCacheService.this.cacheMap = cacheMap;

                                    // Put the cache map back into the
                                    // collection to reflect the merge
                                    putCacheMap(currentFile, AudioCacheService
                                            .this.cacheMap);
                                }

                                // Delete the file
                                File cacheFile = getFileStreamPath(filename);
                                // The preloaded cache file is looked up by name in the app's
                                // private files directory. If it is present, FileDeleteTask
                                // deletes it in the background, and the empty callback means the
                                // outcome of that deletion is not reported.
                                final String path =
                                        cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask task =
                                            new FileDeleteTask
                                                    (new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onResult(boolean
                                                        result) {
                                                }
                                            });

                                    task.execute(path);
                                }

                                // Marking the name as not found makes later preload calls for it
                                // return early, since its entries now live in the current file's
                                // map.
                                AudioCacheService.markNotFound
                                        (AudioCacheService.this, filename);

                                // Get rid of the old map so we don't add to it
                                // again
                                if ((filename != null) &&
                                        (filename.length() > 0) &&
                                        (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }

                                purge = true;
                            }
                        }
                        // purge is set only when a registered preloaded map was adopted. Stamping
                        // lastChangeTime then makes hasPendingChanges true, so the next
                        // saveIfChanged writes the merged map out under currentFile.
                        if (purge) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // The plain load result is applied only if the user has not switched to
                        // another file in the meantime. Clearing loadingFile afterwards allows the
                        // next load of any file; a load the user switched away from still ends
                        // its own loadingFile, so that file can be loaded again.
                        if (filename.equals(currentFile)) {
                            // This is called only for the current cache file,
                            // not for preloads.
                            switchToFile(filename, true);

                            // pendingFile is cleared once that file has loaded, so the saver
                            // receivers do not start a second load of it.
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }

                            // The change stamp marks the loaded and merged map as unsaved until
                            // the next successful save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // Allow loading
                            loadingFile = "";
                        }
                        else if (filename.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev886230.app1014075.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.FILENAME");
                // A cancelled load is reported only for the file still being loaded. Clearing
                // loadingFile lets a later loadFile for the same name start again, because
                // loadFile skips any name equal to loadingFile.
                if ((filename != null) && (filename.equals(loadingFile))) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev886230.app1014075.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                        intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.FILENAME");
                // For a preload, a missing file is remembered in shared preferences so that
                // preload does not request it again. No error is broadcast for it.
                if (intent.getBooleanExtra("com.mivorio.dev886230.app1014075.extra.MERGE_AND_DELETE",
                        false)) {
                    // Only preloads set MERGE_AND_DELETE.
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    // For a plain load, a missing file is reported as a generic error, but only
                    // when it is the file still being loaded.
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        broadcastError();

                        // Allow loading
                        loadingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev886230.app1014075.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.FILENAME");
                // Errors from preloads are dropped without marking the file missing, so a later
                // preload of the same name is tried again.
                if (!intent.getBooleanExtra("com.mivorio.dev886230.app1014075.extra.MERGE_AND_DELETE",
                        false)) {
                    // This is called only for the current cache file, not for
                    // preloads.
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        broadcastError();

                        // Allow loading
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's outcomes for the name held in savingFile; results for any other name are
     * ignored. Each of the three outcomes clears savingFile and then starts a load of pendingFile
     * if it is non-empty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev886230.app1014075.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    // Only a successful save moves lastSaveTime. Example: a change stamped at 5000
                    // ms and a save confirmed at 6000 ms make hasPendingChanges false until the
                    // next change. After CANCELLED or ERROR the change stamp stays newer, so the
                    // next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);

                    // Allow saving
                    savingFile = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        // loadFile clears pendingFile itself when it starts the load. The reset
                        // that follows also covers the case where loadFile skipped the request
                        // because the same file is already loading.
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev886230.app1014075.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastCancelled(filename);

                    // Allow saving
                    savingFile = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev886230.app1014075.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastError();

                    // Allow saving
                    savingFile = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Tracks FileDownloader events. An event changes the active map only when its
     * AUDIO_CACHE_FILENAME equals currentFile or the active map already tracks its URI. The
     * download count and the pending set are changed only when the event matches currentFile or
     * the URI is still pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFile =
                    intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.AUDIO_CACHE_FILENAME");
            // matchingFile is true only for a download requested while the current cache file was
            // active. A download started before a switchFile carries the old file name and does
            // not match.
            boolean matchingFile = ((intentFile != null) && (intentFile
                    .equals(currentFile)));

            if ("com.mivorio.dev886230.app1014075.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Only handle downloads for the current cache file or
                    // items tracked by the current cache map.
                    if (matchingFile || cacheMap
                            .isTracked(fromUri)) {
                        String toPath =
                                intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.TO_PATH");

                        cacheMap.setStatus(fromUri,
                                CacheItem.CacheState.DOWNLOADING);

                        // Track this download as pending
                        addPendingDownload(fromUri);

                        // Broadcast DOWNLOADING message to listeners
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.mivorio.dev886230.app1014075.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Only handle downloads for the current cache file or
                    // items tracked by the current cache map.
                    if (matchingFile || cacheMap
                            .isTracked(fromUri)) {
                        String toPath =
                                intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.TO_PATH");

                        cacheMap.setDownloaded(fromUri,
                                true);
                        cacheMap.setStatus(fromUri,
                                CacheItem.CacheState.DOWNLOADED);

                        // Autoplay fires as soon as the file is on disk. A PendingIntent that has
                        // been cancelled throws CanceledException when sent, and that exception is
                        // ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev886230.app1014075.extra.AUTOPLAY",
                                false)) {
                            PendingIntent playIntent = intent
                                    .getParcelableExtra("com.mivorio.dev886230.app1014075.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }

                        // manualProgress must be computed before the URI is removed from
                        // pendingDownloads below; otherwise isPending would report false for it.
                        boolean manualProgress = (matchingFile || isPending
                                (fromUri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                // The set is replaced by null when it empties; isPending and
                                // addPendingDownload both handle the null set.
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast DOWNLOADED message to listeners
                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads started by startDownload give a count of 2. The
                        // first DOWNLOADED brings it to 1 and the notification stays. The second
                        // brings it to 0, which saves the map if it changed and calls
                        // stopForeground(true) to remove the notification.
                        if (manualProgress) {
                            activeDownloadCount--;

                            // Clamping at zero keeps the count from going negative when an end
                            // event arrives for a download that was only made pending by a
                            // DOWNLOADING broadcast and never counted.
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                // Save the cache if necessary, then kill the
                                // notification
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download requested for another cache file is handed to AudioCacheUpdater
                    // with the SET_DOWNLOADED action, the target file name, the URI as KEY and the
                    // local path as PATH. This block lies outside the tracking check, so it runs
                    // whether or not the active map tracks the URI.
                    if (!matchingFile) {
                        String toPath = intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.TO_PATH");

                        if ((intentFile != null) && (intentFile.length() > 0)) {
                            if ((fromUri != null) && (fromUri.length() > 0)) {
                                if ((toPath != null) && (toPath.length() > 0)) {
                                    // Update the cache asynchronously in the
                                    // background.
                                    Intent updaterIntent = new Intent
                                            ("com.mivorio.dev886230.app1014075.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                    null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);

                                    // Copy data like autoplay, etc.
                                    if (intent != null) {
                                        // All incoming extras, including AUTOPLAY and
                                        // AUTOPLAY_INTENT, are copied first. The puts that follow
                                        // come afterwards, so they override copied values under
                                        // the same keys.
                                        updaterIntent.putExtras(intent
                                                .getExtras());
                                    }

                                    // Add the new data
                                    updaterIntent.putExtra
                                            ("com.mivorio.dev886230.app1014075.extra.AUDIO_CACHE_FILENAME",
                                            intentFile);

                                    updaterIntent.putExtra
                                            ("com.mivorio.dev886230.app1014075.extra.KEY", fromUri);
                                    updaterIntent.putExtra(
                                            "com.mivorio.dev886230.app1014075.extra.PATH", toPath);

                                    // Started as a foreground service, so the updater must call
                                    // startForeground soon after it starts, as Android requires
                                    // for services started this way.
                                    ContextCompat.startForegroundService(
                                            AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev886230.app1014075.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (matchingFile || cacheMap
                            .isTracked(fromUri)) {
                        long progress = intent
                                .getLongExtra("com.mivorio.dev886230.app1014075.extra.PROGRESS_BYTES", 0);
                        long total = intent
                                .getLongExtra("com.mivorio.dev886230.app1014075.extra.TOTAL_BYTES", 0);

                        String toPath =
                                intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.TO_PATH");

                        // The notification shows only the file name: the text after the last '/'
                        // or, if there is none, after the last backslash. Example:
                        // "/data/cache/track01.mp3" gives "track01.mp3"; a path with no separator
                        // is shown whole, and a missing path shows an empty text.
                        String displayName = "";
                        if (toPath != null) {
                            int separator = toPath.lastIndexOf('/');
                            if (separator < 0) {
                                separator = toPath.lastIndexOf('\\');
                            }
                            if (separator >= 0) {
                                displayName = toPath
                                        .substring(separator + 1);
                            }
                            else {
                                displayName = toPath;
                            }
                        }

                        // The shared builder is reused, so this text and progress stay on it until
                        // startDownload resets the text. The byte counts are narrowed to int for
                        // setProgress. Posting under the id used with startForeground replaces the
                        // foreground notification instead of adding a second one.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        notificationManager.notify
                                (R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev886230.app1014075.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (matchingFile || cacheMap
                            .isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri,
                                CacheItem.CacheState.CANCELLED);

                        // Unlike DOWNLOADED, this branch removes the pending entry only when
                        // manualProgress holds, and it sends no broadcast of its own.
                        boolean manualProgress = (matchingFile || isPending
                                (fromUri));

                        if (manualProgress) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount--;

                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                // Save the cache if necessary, then kill the
                                // notification
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev886230.app1014075.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (matchingFile || cacheMap
                            .isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri,
                                CacheItem.CacheState.ERROR);

                        String message = intent
                                .getStringExtra("com.mivorio.dev886230.app1014075.extra.ERROR_MESSAGE");
                        // A message from the downloader goes out in the FILE extra of the
                        // AudioCache ERROR broadcast. Without a message, broadcastError sends the
                        // same action with an empty FILE.
                        if ((message != null) && (message.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev886230.app1014075.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev886230.app1014075.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        boolean manualProgress = (matchingFile || isPending
                                (fromUri));

                        if (manualProgress) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount--;

                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                // Save the cache if necessary, then kill the
                                // notification
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads whose result was handed to AudioCacheUpdater. For a URI that is still
     * pending, each of the three outcomes removes the pending entry and lowers the download count
     * in the same way as FileDownloaderReceiver. Only SAVED broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev886230.app1014075.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath =
                            intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.PATH");

                    // Autoplay is read from this broadcast's own extras and fires whether or not
                    // the URI is pending.
                    if (intent.getBooleanExtra("com.mivorio.dev886230.app1014075.extra.AUTOPLAY",
                            false)) {
                        PendingIntent playIntent = intent
                                .getParcelableExtra("com.mivorio.dev886230.app1014075.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }

                    // Only a URI that is still pending lowers the count. A result for any other
                    // URI is just announced as DOWNLOADED.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast DOWNLOADED message to listeners
                        broadcastDownloaded(fromUri, toPath);

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            // Save the cache if necessary, then kill the
                            // notification
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Broadcast DOWNLOADED message to listeners
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.mivorio.dev886230.app1014075.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            // Save the cache if necessary, then kill the
                            // notification
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev886230.app1014075.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            // Save the cache if necessary, then kill the
                            // notification
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Static registry of maps by cache file name, shared by every instance of this service and by
     * any caller of putCacheMap or getCacheMap. It is created on the first putCacheMap, so
     * getCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * In-process broadcasts only. It is set in onCreate and used both to register the four
     * receivers and to send every AudioCache broadcast.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Downloads counted by startDownload that have not yet been seen to end. Only startDownload
     * raises it; the receivers lower it and clamp it at zero, and the foreground notification is
     * removed when it reaches zero.
     */
    private int activeDownloadCount;
    /**
     * lastChangeTime is stamped on every status change and after each load or preload merge, and
     * lastSaveTime only after a successful save. hasPendingChanges compares the two, and both
     * start at 0.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The cache file the active map belongs to. The empty string means none has been chosen yet,
     * so the first switchFile adopts or creates a map without saving anything.
     */
    private String currentFile = "";
    /**
     * The file with a save in flight, or empty when idle. startSaver refuses a second save of the
     * same name while it is set.
     */
    private String savingFile;
    /**
     * The file with a plain load in flight, or empty when idle. loadFile refuses the same name
     * while it is set, and preloads neither set nor check it.
     */
    private String loadingFile;
    /**
     * When set, it receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheListener externalListener;
    /**
     * URIs with a download in flight, null rather than empty when there are none. startDownload
     * uses it to refuse duplicates, and the receivers use it to decide whether an ended download
     * lowers activeDownloadCount.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * A file to load once the current save ends, whether it succeeds, fails or is cancelled; the
     * empty string means none.
     */
    private String pendingFile = "";

    /**
     * A null map removes the entry instead of storing null, which ConcurrentHashMap would reject.
     * Null or empty names are ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, and for an
     * unknown name. switchToFile treats null as the cue to create a fresh map and start a load.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if ((filename != null) && (filename.length() > 0) && (cacheMaps !=
                null)) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Installed on each map this service makes active, so deletions the map performs itself are
     * reported as DELETED, or as ERROR with a localized message naming the path. It is declared
     * before cacheMap because field initializers run in textual order and the cacheMap initializer
     * uses it.
     */
    private AudioCacheMap.DeleteListener
            deleteListener =
        new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleteResult(String fromUri, String toPath, boolean
                    deleted) {
                if (deleted) {
                    broadcastDeleted(fromUri, toPath);
                }
                else {
                    broadcastErrorMessage
                            (fromUri, getString(R.string
                                    .unable_to_delete_file, toPath));
                }
            }
        };
    /**
     * The active map, belonging to currentFile. It starts without a status listener because
     * statusListener is initialized after it, so onCreate attaches that listener. switchToFile and
     * the loader receiver replace it, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Each status change stamps lastChangeTime, which is what makes hasPendingChanges true and
     * drives later saves. It then broadcasts STATUS_CHANGE and forwards the change to
     * externalListener.
     */
    private AudioCacheListener
            statusListener =
            new AudioCacheListener() {
                @Override
                public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChange(fromUri, status);

                    if (externalListener != null) {
                        externalListener.onStatusChanged(fromUri, status);
                    }
                }
            };

    @Override
    public final void preload(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences
                        ("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename,
                            false);
                }
            }

            if (notFound || filename.equals(currentFile)) {
                // Known to be missing or already the current file
                return;
            }

            Intent intent = new Intent(this,
                    AudioCacheLoader.class);
            intent.putExtra
                    ("com.mivorio.dev886230.app1014075.extra.FILENAME", filename);
            intent.putExtra
                    ("com.mivorio.dev886230.app1014075.extra.MERGE_AND_DELETE", true);

            startService(intent);
        }
    }

    /**
     * Static so it can be called with any Context. apply stores the flag without blocking the
     * caller.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences
                    ("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }

                if ((currentFile != null) && (currentFile.length() > 0)) {
                    // If necessary, schedule saving the cache for the current
                    // file before proceeding
                    putCacheMap(currentFile, cacheMap);
                    saveFile(currentFile);
                }
                else {
                    // No current file. Just switch now.
                    switchToFile(filename, true);
                    return;
                }
            }

            switchToFile(filename, false);
        }
    }

    /**
     * When no map is registered for filename, a fresh empty map becomes active and a load is
     * scheduled. The LOADED broadcast later calls this again with merge set, and then the map left
     * by the loader is adopted. When merge is set, the entries of the outgoing map are merged into
     * the adopted map, so changes made while loading are kept. currentFile changes in both cases.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            // File not found. Switch maps.
            AudioCacheService.this.cacheMap = new AudioCacheMap(deleteListener);
            // The fresh map gets both listeners before it is registered, so status changes made
            // while the load runs are stamped and broadcast, and they can be merged into the
            // loaded map when LOADED arrives.
            AudioCacheService.this.cacheMap.statusListener = statusListener;
            putCacheMap(filename, AudioCacheService.this.cacheMap);

            // Schedule loading the current cache for the new file now
            loadFile(filename);
        }
        else {
            // Steal the cache map, if other maps are active
            cacheMap.deleteListener = deleteListener;
            // Taking over both listeners makes this service the one notified by the adopted map,
            // whatever listeners it had before.
            cacheMap.statusListener = statusListener;

            if (merge && (AudioCacheService.this.cacheMap != null) && (cacheMap
                    != AudioCacheService.this.cacheMap)) {
                // Merge the current cache into the loaded cache
                cacheMap.merge(AudioCacheService.this.cacheMap);
            }

            AudioCacheService.this.cacheMap = cacheMap;
        }

        // Because currentFile changes at once, a LOADED result for this name that arrives later
        // passes the loader receiver's currentFile check and completes the switch with merge set.
        currentFile = filename;
    }

    /**
     * Forwards to the active map. The call is dropped when there is no map, as after onDestroy.
     */
    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        else {
            return CacheItem.empty();
        }
    }

    /**
     * Answers from the active map. The download receivers apply the same tracking check to decide
     * which downloader events concern this service.
     */
    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        }
        else {
            return false;
        }
    }

    @Override
    public final boolean hasCachedFile(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasCachedFile(fromUri);
        }
        else {
            return false;
        }
    }

    @Override
    public final String getCachedPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        else {
            return "";
        }
    }

    /**
     * API downloads never overwrite a cached file that still exists and never autoplay. The
     * boolean is startDownload's result.
     */
    @Override
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // Do not attempt to cancel if there is no cache map or no url.
        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                CacheItem.CacheState status = cacheMap
                        .getStatus(fromUri);
                // Only a queued or running download is cancelled; in any other state no intent is
                // sent. The request carries currentFile, so a CANCELLED answer from FileDownloader
                // matches in FileDownloaderReceiver and updates the status and count there.
                if ((status == CacheItem.CacheState.QUEUED) ||
                        (status == CacheItem.CacheState.DOWNLOADING)) {
                    Intent intent = new Intent("com.mivorio.dev886230.app1014075.FileDownloader.action.CANCEL",
                            null, getApplicationContext(),
                            FileDownloader.class);
                    intent.putExtra(
                            "com.mivorio.dev886230.app1014075.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev886230.app1014075.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev886230.app1014075.extra.AUDIO_CACHE_FILENAME",
                            currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever caching is allowed and the active map has a cached file for the URI,
     * even if the recorded path is empty or the file is already gone. It returns before an
     * asynchronous deletion has finished, so that outcome arrives later as DELETED or ERROR. It
     * returns false with no map, a null or empty URI, when NetworkPolicy disallows caching, or
     * when no cached file is recorded.
     */
    @Override
    public final boolean deleteCached(final String fromUri) {
        // Do not attempt to delete if there is no cache map or no url.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkPolicy.isCachingAllowed()) {
                if (cacheMap.hasCachedFile(fromUri)) {
                    // Take advantage of the fact that there can only be one
                    // cached file for a given from URI.
                    final String path = cacheMap.getPath(fromUri);
                    if ((path != null) && (path.length() > 0)) {
                        // If the file was deleted or doesn't exist, remove the
                        // cached node.
                        File localFile = new File(path);
                        if (localFile.exists()) {
                            // Delete the file asynchronously
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    // The callback runs after the deletion and updates whichever
                                    // map is active at that time, marking the item READY for a new
                                    // download.
                                    if (result) {
                                        // Remove the item from the cache map
                                        cacheMap.setDownloaded(fromUri,
                                                false);
                                        cacheMap.setStatus(fromUri,
                                                CacheItem.CacheState.READY);

                                        broadcastDeleted(fromUri, path);
                                    }
                                    else {
                                        broadcastErrorMessage
                                                (fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });

                            task.execute(path);
                            return true;
                        } else {
                            // A recorded file that is already gone from disk is reset at once,
                            // without a DELETED broadcast.
                            cacheMap.setDownloaded(fromUri,
                                    false);
                            cacheMap.setStatus(fromUri,
                                    CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Status is sent as the enum constant's name. Each AudioCache broadcast carries
     * CATEGORY_DEFAULT, and a listener's filter must include that category to match.
     */
    private void broadcastStatusChange(String fromUri,
        CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1014075.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra
                ("com.mivorio.dev886230.app1014075.extra.STATUS", status.name());
        intent.putExtra
                ("com.mivorio.dev886230.app1014075.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when startDownload finds the cached file still on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1014075.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra
                ("com.mivorio.dev886230.app1014075.extra.FROM_URI", fromUri);
        intent.putExtra
                ("com.mivorio.dev886230.app1014075.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1014075.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra
                ("com.mivorio.dev886230.app1014075.extra.FROM_URI", fromUri);
        intent.putExtra
                ("com.mivorio.dev886230.app1014075.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1014075.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra
                ("com.mivorio.dev886230.app1014075.extra.FROM_URI", fromUri);
        intent.putExtra
                ("com.mivorio.dev886230.app1014075.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1014075.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra
                ("com.mivorio.dev886230.app1014075.extra.FROM_URI", fromUri);
        intent.putExtra
                ("com.mivorio.dev886230.app1014075.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction
                ("com.mivorio.dev886230.app1014075.AudioCache.broadcast.SAVED");
        intent.addCategory
                (Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev886230.app1014075.extra.FILENAME",
                filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction
                ("com.mivorio.dev886230.app1014075.AudioCache.broadcast.LOADED");
        intent.addCategory
                (Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev886230.app1014075.extra.FILENAME",
                filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction
                ("com.mivorio.dev886230.app1014075.AudioCache.broadcast.CANCELLED");
        intent.addCategory
                (Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev886230.app1014075.extra.FILENAME",
                filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no ERROR_MESSAGE. broadcastErrorMessage is the
     * variant that names the item and gives a text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1014075.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev886230.app1014075.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1014075.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev886230.app1014075.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev886230.app1014075.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets up what the rest of the class relies on: the broadcast manager, the notification
     * channel used by getNotificationBuilder, a status listener on the active map and the four
     * receivers. Each receiver is registered only if it has not been created yet. Registering the
     * saver and loader receivers resets savingFile and loadingFile to empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService
                (Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O onward. The download channel has low importance, is
        // hidden on the lock screen, and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map equal to AudioCacheMap.EMPTY is swapped for a fresh one with the delete listener.
        // The status listener is attached here because the cacheMap field initializer could not
        // reach statusListener.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter
                    ("com.mivorio.dev886230.app1014075.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev886230.app1014075.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev886230.app1014075.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev886230.app1014075.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev886230.app1014075.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver
                        (downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter
                    ("com.mivorio.dev886230.app1014075.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev886230.app1014075.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev886230.app1014075.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter
                    ("com.mivorio.dev886230.app1014075.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev886230.app1014075.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev886230.app1014075.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev886230.app1014075.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter
                    ("com.mivorio.dev886230.app1014075.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev886230.app1014075.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev886230.app1014075.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new LocalBinder constructed with this service.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * The receivers are unregistered first, so no late result changes state during shutdown.
     * saveIfChanged then runs while cacheMap is still set, because startSaver does nothing with a
     * null map. The listeners are detached because the map stays reachable through the static
     * registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver
                    (downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver
                    (saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver
                    (loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver
                    (updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Handles started-service requests by action. START_NOT_STICKY means the system does not
     * restart the service after killing it unless new start requests are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev886230.app1014075.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.mivorio.dev886230.app1014075.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra(
                    "com.mivorio.dev886230.app1014075.extra.FILENAME");
            // Example: SAVE_CACHE without FILENAME while currentFile is "a" saves "a". If
            // currentFile is also empty, filename stays null or empty and startSaver ignores it.
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFile != null) &&
                    (currentFile.length() > 0)) {
                // Save the current file if none was specified
                filename = currentFile;
            }

            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when the
            // last change is newer than the last successful save.
            if (!intent.getBooleanExtra(
                    "com.mivorio.dev886230.app1014075.extra.ONLY_IF_CHANGED", false) ||
                    hasPendingChanges()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.mivorio.dev886230.app1014075.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra(
                    "com.mivorio.dev886230.app1014075.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFile != null) &&
                    (currentFile.length() > 0)) {
                // Load the current file if none was specified
                filename = currentFile;
            }

            loadFile(filename);
        }
        else if (action.equals("com.mivorio.dev886230.app1014075.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.mivorio.dev886230.app1014075.AudioCache.action.DOWNLOAD")) {
            String fromUri =
                    intent.getStringExtra(
                            "com.mivorio.dev886230.app1014075.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra(
                    "com.mivorio.dev886230.app1014075.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra(
                    "com.mivorio.dev886230.app1014075.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent =
                    intent.getParcelableExtra(
                            "com.mivorio.dev886230.app1014075.extra.AUTOPLAY_INTENT");

            // OVERWRITE and the autoplay extras are passed on to startDownload, and its boolean
            // result is not used here.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev886230.app1014075.AudioCache.action.DELETE")) {
            String fromUri =
                    intent.getStringExtra(
                            "com.mivorio.dev886230.app1014075.extra.FROM_URI");

            deleteCached(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheLoader for one file unless that file is already loading. loadingFile is set
     * before the start, so an immediate second request for the same name is ignored. The intent
     * has no MERGE_AND_DELETE, so the loader receiver handles the result as a plain load.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // Check if a load is already in progress for the same file
            if (!filename.equals(loadingFile)) {
                // And launch the service
                Intent intent = new Intent(this,
                        AudioCacheLoader.class);
                intent.putExtra
                        ("com.mivorio.dev886230.app1014075.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Adds a download unless it is already pending. The active count is raised and the service is
     * put in the foreground only when the download is handed to FileDownloader, so the
     * already-cached and refused paths leave both alone. Receivers lower the count only when the
     * finished download matches the current file or is still pending. Returns true when the item
     * is already pending, already on disk, or was handed to FileDownloader. Returns false when
     * there is no map or URI, or when NetworkPolicy refuses.
     */
    public final boolean startDownload(String fromUri, boolean overwrite,
        boolean autoplay, PendingIntent autoplayIntent) {
        // Do nothing if this item is already being downloaded
        if (isPending(fromUri)) {
            // A URI that is already pending is reported as success without touching the count, the
            // notification or the map.
            return true;
        }

        // Do not attempt to download if there is no cache map or no url to
        // download from.
        if ((cacheMap != null) &&
                (fromUri != null) &&
                (fromUri.length() > 0)) {
            // With overwrite false, a recorded file is reused only if it still exists on disk; an
            // entry whose file is gone falls through to a fresh download. With overwrite true this
            // check is skipped.
            if (!overwrite && cacheMap
                    .hasCachedFile(fromUri)) {
                // Take advantage of the fact that there can only be one
                // cached file for a given from URI.
                String localPath = cacheMap
                        .getPath(fromUri);

                File localFile = new File(localPath);
                if (localFile.exists()) {
                    cacheMap.setStatus
                            (fromUri, CacheItem.CacheState.READY);

                    broadcastAlreadyInCache(fromUri, localPath);
                    return true;
                }
            }

            // NetworkPolicy gates only the download itself. A file still on disk is served above
            // even when caching is not allowed.
            if (NetworkPolicy.isCachingAllowed()) {
                // setContentText("") clears the file name that an earlier progress update left on
                // the shared builder.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Start in foreground mode. This brings up a notification which
                // reflects download progress.
                activeDownloadCount++;
                // The count is raised before startForeground. Each matching end event in the
                // receivers lowers it once, and the notification goes away when it returns to
                // zero.
                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setStatus
                        (fromUri, CacheItem.CacheState.QUEUED);

                // Make sure the directory exists
                new File(cacheMap.getDirectory()).mkdirs();

                // Determine the filename to write the data to and save
                // it in the cache map.
                String localPath = cacheMap.createPath(fromUri);

                // Add to active cache
                cacheMap.setPath
                        (fromUri, localPath);

                // Fire off an intent to process the download request
                Intent intent = new Intent(this, FileDownloader
                        .class);
                intent.putExtra
                        ("com.mivorio.dev886230.app1014075.extra.FROM_URI", fromUri);
                intent.putExtra
                        ("com.mivorio.dev886230.app1014075.extra.TO_PATH",
                                cacheMap.getPath(fromUri));
                intent.putExtra
                        ("com.mivorio.dev886230.app1014075.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra
                        ("com.mivorio.dev886230.app1014075.extra.AUTOPLAY", autoplay);
                // AUDIO_CACHE_FILENAME records the file active at request time.
                // FileDownloaderReceiver compares it with currentFile, and a mismatch sends the
                // result on to AudioCacheUpdater.
                intent.putExtra
                        ("com.mivorio.dev886230.app1014075.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra
                        ("com.mivorio.dev886230.app1014075.extra.TIMESTAMP", System
                                .currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra
                            ("com.mivorio.dev886230.app1014075.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                }

                // The downloader is always sent OVERWRITE false. The overwrite argument only
                // decides, above, whether an existing cached copy is reused.
                intent.putExtra
                        ("com.mivorio.dev886230.app1014075.extra.OVERWRITE",
                                false);

                ArrayList<String> unacceptableMimeTypes = new
                        ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra
                        ("com.mivorio.dev886230.app1014075.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                startService(intent);

                // Mark this download as pending
                addPendingDownload(fromUri);
                // The URI is marked pending after the intent is sent. The DOWNLOADING broadcast
                // adds it again, which the set ignores.
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the set on first use because it is reset to null whenever it empties. Adding a URI
     * that is already present has no effect.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * The channel id used both for the channel created in onCreate and for the builder. On Android
     * O and later the two must match for the notification to appear.
     */
    private final String NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * One builder is created lazily and reused for every download notification, so values set for
     * one build stay for the next. Ongoing keeps the user from dismissing the notification, and
     * only-alert-once keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat
                    .Builder(getApplicationContext(),
                    NOTIFICATION_CHANNEL)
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
     * False for a null URI and when the set is null, which is how an empty set is represented.
     */
    final boolean isPending(String fromUri) {
        return ((pendingDownloads != null) && (fromUri != null) &&
                pendingDownloads.contains(fromUri));
    }

    /**
     * Example: a status change at 5000 ms after a save confirmed at 4000 ms gives true. Both
     * stamps start at 0, so it is false until the first change.
     */
    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves the active map under the given name. switchFile relies on this to write the outgoing
     * map before it is replaced.
     */
    private void saveFile(String filename) {
        // Launch the service
        startSaver(filename, cacheMap);
    }

    /**
     * Registers the map under the name before starting AudioCacheSaver, so getCacheMap returns it
     * for that name. A second save of a name already being saved is dropped, not queued, and a
     * null or empty name or a null map does nothing. The saver is started as a foreground service
     * and must call startForeground itself.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // Check if a save is already in progress for the same file
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null)) {
            if (!filename.equals(savingFile)) {
                // And launch the service
                Intent intent = new Intent(this,
                        AudioCacheSaver.class);
                putCacheMap(filename, cacheMap);
                intent.putExtra(
                        "com.mivorio.dev886230.app1014075.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Called when the last counted download ends and on destroy. It saves under currentFile and
     * does nothing while no file is current, because startSaver ignores an empty name.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            // Save the current file now
            startSaver(currentFile, cacheMap);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes Android call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
