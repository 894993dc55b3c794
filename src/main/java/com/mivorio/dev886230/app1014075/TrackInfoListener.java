package com.mivorio.dev886230.app1014075;

/**
 * Told a file's tags, or null when none could be read.
 */
interface TrackInfoListener {
    /**
     * Implementations must accept null as well as a filled TrackInfo.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
