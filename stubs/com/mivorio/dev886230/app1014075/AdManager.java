package com.mivorio.dev886230.app1014075;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the screen's
 * ad layout empty.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadContentAd(Context context, LinearLayout layout) {
    }

    static void reset() {
    }
}
