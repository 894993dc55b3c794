package com.mivorio.dev886230.app1014075;

/** What AudioCacheService offers to the screens that bind it. */
public interface AudioCacheApi {
    void preload(String filename);

    void switchFile(String filename);

    void setStatus(String filename, CacheItem.CacheState status);

    void setProgress(String filename, int progress);

    void setFlag(String filename, boolean downloaded);

    CacheItem getCacheItem(String filename);

    boolean hasCachedFile(String filename);

    String getCachedPath(String fromUri);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);
}
