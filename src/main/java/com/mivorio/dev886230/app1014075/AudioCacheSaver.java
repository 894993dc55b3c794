/*
 * Saves a registered cache map from a background service. onStartCommand puts the service in the
 * foreground before the base class queues the intent, then onHandleIntent looks up the map on the
 * worker thread, writes it and broadcasts the outcome. AudioCacheUpdater reuses write and
 * createNotification.
 */
package com.mivorio.dev886230.app1014075;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME to the app's files; started with
 * startForegroundService, so it runs in the foreground. Broadcasts SAVED, CANCELLED or ERROR with
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private volatile boolean cancelled;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService has to call startForeground soon, so it is
        // called here on the main thread before the intent waits in the queue; the id keeps this
        // notification apart from the updater's.
        startForeground(R.id.audio_cache_save_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The file is still written after this; onHandleIntent only reports CANCELLED instead of
        // SAVED.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.FILENAME");
        // Stays ERROR when getCacheMap returns null, since nothing is then written.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                write(this, filename, map);
                // cancelled is read after the write, so a destroy during the write still leaves
                // the file saved but reports CANCELLED.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev886230.app1014075.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1014075.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Writes the map in the form that AudioCacheLoader.read reads. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // One JSON member per URL; the ConcurrentHashMap iterator does not throw when entries
        // change meanwhile, so such entries may or may not be saved.
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("cached", item.cached)
                    .put("fileName", item.fileName)
                    .put("progress", item.progress));
        }
        // MODE_PRIVATE replaces the file's whole content, so URLs no longer in the map disappear
        // from it; the stream is closed even when write throws.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /** The notification of the cache's foreground services, on AudioCacheService's channel. */
    static Notification createNotification(Context context) {
        // Channels exist only from API 26; creating one with an existing id again leaves a single
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    context.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        // The channel id is ignored below API 26; the notification stays ongoing while the service
        // is in the foreground.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
