/*
 * Records one finished download in a cache file from a foreground background service. The
 * registered map is changed in place when there is one, else the file is read, or a new map
 * started, and the whole map is written back, one intent at a time on the IntentService worker.
 */
package com.mivorio.dev886230.app1014075;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME: in its
 * registered map when there is one, else in the map read from the file, and saves the file. A
 * foreground service; broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    private volatile boolean cancelled;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions end here with no broadcast.
        if (!"com.mivorio.dev886230.app1014075.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // Changing the registered map in place lets its holders see the download, and
            // setStatus tells its statusListener; a map read from the file has no listener.
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet: an empty map, so this write creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // A null path is stored as "". A null or empty key makes these three calls do nothing,
            // yet the map is still written and SAVED broadcast.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            // Read after writing: a destroy during the write reports CANCELLED though the file was
            // saved.
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.mivorio.dev886230.app1014075.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get back every extra of the request, KEY and PATH included.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
