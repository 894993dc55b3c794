package com.mivorio.dev886230.app1014075;

/**
 * A file's tags, as the track-info listeners show them.
 */
final class TrackInfo {
    /**
     * Mutable package-private fields that callers fill and read directly.
     */
    String artist;
    String album;
    String year;
}
