package com.mivorio.dev886230.app1014075;

/** Told of each change of a cached item's state. */
public interface AudioCacheListener {
    /**
     * AudioCacheMap.setStatus calls this only when the state really changes, never for a repeated
     * state.
     */
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
