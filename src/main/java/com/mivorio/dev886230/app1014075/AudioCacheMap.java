package com.mivorio.dev886230.app1014075;

import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's entries by track URL. Status changes go to statusListener; the result of deleting a
 * file that a merge replaces goes to deleteListener.
 */
public class AudioCacheMap {
    /**
     * Told whether the file that a merge replaced was deleted; the deletion runs on a
     * FileDeleteTask.
     */
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean deleted);
    }

    /** A shared map that stands for none; nothing is put into it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile DeleteListener deleteListener;
    volatile AudioCacheListener statusListener;
    /**
     * ConcurrentHashMap rejects null keys and values, so lookups below guard null URLs before
     * touching it.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes the other map's entries, which win over this map's. A downloaded file of this map is
     * kept when the other entry has none; when the other entry has a file elsewhere, this map's
     * file is deleted, as a URL has one cached file.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String fromUri = entry.getKey();
            CacheItem item = entry.getValue();
            CacheItem mine = items.get(fromUri);
            // Nothing is deleted when both entries name the same file, or when this map's entry
            // has no cached file.
            if (mine != null && mine.cached && mine.fileName.length() > 0 && !mine.fileName.equals(item.fileName)) {
                if (!item.cached) {
                    // The other entry is changed in place and then stored, so that same object
                    // ends up in this map.
                    item.cached = true;
                    item.fileName = mine.fileName;
                } else if (new File(mine.fileName).exists()) {
                    final String path = mine.fileName;
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            // The listener is read when the deletion finishes, so a listener set
                            // after merge began is still told.
                            DeleteListener listener = deleteListener;
                            if (listener != null) {
                                listener.onDeleteResult(fromUri, path, deleted);
                            }
                        }
                    }).execute(path);
                }
            }
            items.put(fromUri, item);
        }
    }

    public boolean isTracked(String fromUri) {
        // The null check is required: ConcurrentHashMap.containsKey(null) throws.
        return fromUri != null && items.containsKey(fromUri);
    }

    /** The entry for fromUri, or an empty item when it is not tracked. */
    public CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        // The empty item is a fresh object that is not stored, so changing it changes no entry.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    /** Tracks fromUri if needed; a real change of state is told to statusListener. */
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        // A null or empty fromUri is not tracked and the call does nothing.
        CacheItem item = track(fromUri);
        if (item != null && item.state != status) {
            item.state = status;
            // Read once into a local, so a listener cleared by another thread between the check
            // and the call is not dereferenced.
            AudioCacheListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    public void setProgress(String fromUri, int progress) {
        CacheItem item = track(fromUri);
        if (item != null) {
            item.progress = progress;
        }
    }

    public void setDownloaded(String fromUri, boolean downloaded) {
        CacheItem item = track(fromUri);
        if (item != null) {
            item.cached = downloaded;
        }
    }

    public boolean hasCachedFile(String fromUri) {
        CacheItem item = getItem(fromUri);
        // Both the flag and a non-empty file name are needed.
        return item.cached && item.fileName.length() > 0;
    }

    /** The local path recorded for fromUri, empty when there is none. */
    public String getPath(String fromUri) {
        return getItem(fromUri).fileName;
    }

    public void setPath(String fromUri, String path) {
        CacheItem item = track(fromUri);
        if (item != null) {
            // A null path is stored as an empty string, so fileName is never null here.
            item.fileName = path != null ? path : "";
        }
    }

    /** A path in the directory that is the same for the same URL and differs between URLs. */
    public String createPath(String fromUri) {
        // fromUri must not be null. Example: hashCode 500 is 1f4, and a guessed name song.mp3
        // gives 1f4_song.mp3.
        String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The folder of the downloaded files, in the app's cache folder: on Android java.io.tmpdir
     * names it.
     */
    public String getDirectory() {
        // Only the path is built; the folder is not created here.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    private CacheItem track(String fromUri) {
        // Null and empty URLs are never put into the map.
        if (fromUri == null || fromUri.length() == 0) {
            return null;
        }
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }
}
