package com.mivorio.dev886230.app1014075;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the cache map saved under FILENAME in the app's files and registers it with
 * AudioCacheService.putCacheMap; broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Set when the service is destroyed; a load that ends after it reports CANCELLED. */
    private volatile boolean cancelled;

    @Override
    public void onDestroy() {
        // Read after the file is parsed, so a load whose service was destroyed meanwhile registers
        // nothing.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = read(this, filename);
            // A cancelled load is still read in full; only its registration is skipped.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev886230.app1014075.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1014075.extra.FILENAME", filename);
        // MERGE_AND_DELETE is echoed back unchanged, false when the request had none.
        broadcast.putExtra("com.mivorio.dev886230.app1014075.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev886230.app1014075.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads a map written by AudioCacheSaver.write: a JSON object whose keys are the URLs, each
     * with state, cached, fileName and progress.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // The whole file is collected before decoding, so a multi-byte UTF-8 character split
        // across two buffer reads is still decoded whole.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        }
        // An empty file is not valid JSON and throws JSONException; "{}" gives an empty map.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // The loaded map has no delete listener.
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String fromUri = keys.next();
            // A missing field throws JSONException, so one bad entry fails the whole load.
            JSONObject entry = json.getJSONObject(fromUri);
            CacheItem item = CacheItem.empty();
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.cached = entry.getBoolean("cached");
            item.fileName = entry.getString("fileName");
            item.progress = entry.getInt("progress");
            map.items.put(fromUri, item);
        }
        return map;
    }
}
