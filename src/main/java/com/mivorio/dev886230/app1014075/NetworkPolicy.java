package com.mivorio.dev886230.app1014075;

/**
 * Whether tracks may be kept on the device and downloaded. Both are allowed; no setting of the app
 * restricts them yet.
 */
public final class NetworkPolicy {
    private NetworkPolicy() {
    }

    /**
     * Both methods always return true, so every check made through them passes.
     */
    public static boolean isCachingAllowed() {
        return true;
    }

    public static boolean isDownloadingAllowed() {
        return true;
    }
}
