package com.mivorio.dev886230.app1014075;

/**
 * What AudioCacheMap holds for one track URL: its state, whether its file is downloaded, the
 * file's path and the progress the screens keep for it.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    /**
     * Volatile, so a write on one thread is seen by reads on other threads without a lock.
     */
    public volatile CacheState state = CacheState.NONE;
    public volatile boolean cached;
    /**
     * Empty rather than null until the item has a file.
     */
    public volatile String fileName = "";
    public volatile int progress;

    /** A new item for a URL that the map does not track. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
