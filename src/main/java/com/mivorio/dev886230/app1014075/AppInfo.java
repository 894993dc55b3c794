package com.mivorio.dev886230.app1014075;

import android.content.Context;

/**
 * The app's name, for texts such as the share message.
 */
final class AppInfo {
    /**
     * Not instantiable; the class only holds static helpers.
     */
    private AppInfo() {
    }

    /** The string id of the app's name, from the manifest's label. */
    static int getAppNameResId(Context context) {
        // labelRes is 0 when the manifest label is a literal string, and getString(0) then throws.
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name, given the string id that getAppNameResId returns. */
    static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
