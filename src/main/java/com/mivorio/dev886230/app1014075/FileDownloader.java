/*
 * Downloads one requested URL at a time to a local file on the IntentService worker thread and
 * reports each stage through local broadcasts. onHandleIntent reads the request extras, and
 * downloadToFile resolves the target file, holds a Wi-Fi lock, announces DOWNLOADING and hands the
 * transfer to FileFetcher with a ProgressCallback that broadcasts PROGRESS. The request then ends
 * in DOWNLOADED, CANCELLED or ERROR. CANCEL intents are acted on at once in onStartCommand on the
 * main thread: it matches them against the volatile sourceUri and requestTimestamp written by the
 * worker and sets the volatile cancelled flags the worker reads.
 */
package com.mivorio.dev886230.app1014075;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Set by a matching CANCEL or by onDestroy on the main thread and read by the worker after the
     * download to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Describes the request in progress for onStartCommand to match CANCEL intents against; a
     * timestamp of 0 means the request carried none.
     */
    private volatile long requestTimestamp;
    private volatile String sourceUri;
    /**
     * Callback of the current download, kept in a field so a CANCEL or onDestroy can set its own
     * cancelled flag.
     */
    ProgressCallback progressCallback;
    LocalBroadcastManager broadcastManager;

    /**
     * Downloads the file at {@code uri} to {@code filePath}.
     */
    private File downloadToFile(String uri, String filePath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        // A missing URI or path gives the same null result as a failed download.
        if (uri == null || filePath == null)
            return null;
        File file = new File(filePath);

        if (file.isDirectory()) {
            // For a directory target the name is guessed from the URI, e.g. a directory /sdcard/dl
            // and a URI ending in report.pdf give /sdcard/dl/report.pdf.
            String guessedName = URLUtil.guessFileName(uri, null, null);
            if (guessedName == null) {
                // Thrown before the try block, so it is not turned into an ERROR broadcast here
                // and propagates out of onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, guessedName);
        }
        // An existing file is returned without downloading or sending DOWNLOADING, and
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // A device that cannot take the lock only logs the failure and downloads
                    // without it.
                    ex.printStackTrace();
                }
            }
            final String downloadedFilename = file.getAbsolutePath();

            // we're about to start the download so pass on this notification to the app
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.mivorio.dev886230.app1014075.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // Copying the request's extras first lets receivers match the broadcast to their
                // request; the putExtra calls after it override any keys of the same name.
                downloadingIntent.putExtras(intent.getExtras());
            }
            downloadingIntent.putExtra("com.mivorio.dev886230.app1014075.extra.FROM_URI", uri);
            // Carries the resolved path, which differs from the requested one when that named a
            // directory.
            downloadingIntent.putExtra("com.mivorio.dev886230.app1014075.extra.TO_PATH", downloadedFilename);
            broadcastManager.sendBroadcast(downloadingIntent);

            // Stored before the download starts so a CANCEL arriving during the transfer can flag
            // this callback.
            progressCallback = new ProgressCallback(uri, new Intent(intent));
            FileFetcher.download(uri, file, acceptHeader, unacceptableMimeTypes, progressCallback);
            // The file is returned whenever FileFetcher.download ends without an IOException;
            // onHandleIntent decides from the cancelled flag whether it counts as finished.
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException becomes an ERROR broadcast and a null result, after which
            // onHandleIntent sends nothing more unless cancelled is set.
            sendError(uri, e.getMessage(), intent);
        } finally {
            // Released only if still held, which also covers a lock that could not be acquired.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * errorMessage is null when the IOException has no message, and uri is null when
     * onHandleIntent rejects a request that lacks one.
     */
    private void sendError(String uri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev886230.app1014075.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev886230.app1014075.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.mivorio.dev886230.app1014075.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendCancelled(String uri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev886230.app1014075.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev886230.app1014075.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it has to exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev886230.app1014075.FileDownloader.action.CANCEL")) {
                    String urlToCancel = intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.FROM_URI");
                    long cancelTimestamp = intent.getLongExtra("com.mivorio.dev886230.app1014075.extra.TIMESTAMP", 0);
                    boolean goodTimestamp = true;
                    // Example: a request stamped 2000 and a cancel stamped 1500 make goodTimestamp
                    // false, so an older cancel cannot stop a newer download of the same URI; a 0
                    // on either side skips the check.
                    if (cancelTimestamp != 0 && requestTimestamp != 0 && cancelTimestamp < requestTimestamp) {
                        // this cancellation predates the request we're currently working on
                        goodTimestamp = false;
                    }
                    // Parsed as null OR (non-empty AND same URI AND good timestamp): a CANCEL
                    // without a URI stops whatever is running regardless of timestamp, while an
                    // empty URI never matches.
                    if (urlToCancel == null || urlToCancel.length() > 0 && urlToCancel.equals(sourceUri) && goodTimestamp) {
                        cancelled = true;
                        if (progressCallback != null) {
                            progressCallback.cancelled = true;
                        }
                        sendCancelled(sourceUri, intent);
                        // Stopping an IntentService quits its worker looper, so requests still
                        // queued behind the current one are dropped.
                        stopSelf();
                    }
                }
            }
        }
        // CANCEL intents go on to the base class as well, so they are queued and later reach
        // onHandleIntent, which passes over them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Destruction counts as cancellation, so a download still running on the worker sees the
        // flag through its callback and is reported as CANCELLED when onHandleIntent finishes.
        cancelled = true;
        if (progressCallback != null) {
            progressCallback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev886230.app1014075.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Written to fields before the download so onStartCommand can match later CANCEL intents
        // against this request.
        sourceUri = intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.FROM_URI");
        requestTimestamp = intent.getLongExtra("com.mivorio.dev886230.app1014075.extra.TIMESTAMP", 0);
        String filePath = intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev886230.app1014075.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the request asks otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev886230.app1014075.extra.OVERWRITE", true);


        // Such a request is rejected with an ERROR broadcast and no download is attempted.
        if (sourceUri == null || filePath == null) {
            sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadToFile(sourceUri, filePath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a file returned after a cancel is reported as
        // CANCELLED, not DOWNLOADED; a null file without a cancel has already produced an ERROR
        // broadcast.
        if (cancelled) {
            sendCancelled(sourceUri, intent);
        } else {
            if (downloadedFile != null) {
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.mivorio.dev886230.app1014075.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra("com.mivorio.dev886230.app1014075.extra.FROM_URI", sourceUri);
                downloadedIntent.putExtra("com.mivorio.dev886230.app1014075.extra.TO_PATH", downloadedFile.getAbsolutePath());
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    /**
     * Broadcasts download progress and carries the cancellation flag for the running download.
     */
    private final class ProgressCallback implements FileFetcher.DownloadCallback {

        /**
         * The request intent is a copy, so each PROGRESS broadcast carries the request's extras.
         */
        ProgressCallback(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final boolean onProgress(long completedBytes) {
            // This cancelled is the callback's own field, shadowing the service's; returning true
            // reports the cancel to FileFetcher without sending a PROGRESS broadcast.
            if (cancelled)
                return true;
            sendProgress(fromUri, completedBytes, totalBytes, requestIntent);
            // Read again after the broadcast so a cancel that arrives during the send is reported
            // at once.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called totalBytes stays 0, so PROGRESS broadcasts carry a total of 0
            // and the step uses the 2 MiB floor.
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getProgressStep() {
            // Example: 100,000,000 total bytes give 5,000,000 (5%), above the floor of 2,097,152;
            // 10,000,000 bytes give 500,000, so 2,097,152 is used.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;
        volatile boolean cancelled;
    }

    private void sendProgress(String uri, long completedBytes, long totalBytes, Intent intent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.mivorio.dev886230.app1014075.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            progressIntent.putExtras(intent.getExtras());
        }
        progressIntent.putExtra("com.mivorio.dev886230.app1014075.extra.FROM_URI", uri);
        progressIntent.putExtra("com.mivorio.dev886230.app1014075.extra.PROGRESS_BYTES", completedBytes);
        progressIntent.putExtra("com.mivorio.dev886230.app1014075.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }


}
