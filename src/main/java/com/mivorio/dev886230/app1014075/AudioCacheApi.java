/*
 * Every method except preload and switchFile, which take a cache file name, takes a track's URL as
 * fromUri; the getters read that URL's entry, and download, cancelDownload and deleteCached act on
 * its file.
 */
package com.mivorio.dev886230.app1014075;

/** What AudioCacheService offers to the screens that bind it. */
public interface AudioCacheApi {
    void preload(String filename);

    void switchFile(String filename);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setProgress(String fromUri, int progress);

    void setDownloaded(String fromUri, boolean downloaded);

    CacheItem getCacheItem(String fromUri);

    boolean hasCachedFile(String fromUri);

    String getCachedPath(String fromUri);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);
}
