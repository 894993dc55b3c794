package com.mivorio.dev886230.app1014075;

/**
 * What a SHOUTCAST server's status page (/7.html) tells of a live stream.
 */
public class ShoutcastMetadata {
    /**
     * One shared instance: changing its fields changes every unknown() result.
     */
    private static final ShoutcastMetadata UNKNOWN = new ShoutcastMetadata();

    int currentListeners;
    /** Non-zero while the server has a source streaming to it. */
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Starts empty rather than null.
     */
    String songTitle = "";

    /** The shared "no metadata" value; the screens compare with it by reference. */
    static ShoutcastMetadata unknown() {
        return UNKNOWN;
    }

    String getSongTitle() {
        return songTitle;
    }
}
