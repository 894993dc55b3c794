package com.mivorio.dev886230.app1014075;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour that the theme gives the attribute, 0 when it has none. */
    static int getColorAttribute(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // A colour that is really 0 (transparent black) reads as no colour too.
            return a.getColor(0, 0);
        } finally {
            // Recycled even when getColor throws; a TypedArray must not be used after this.
            a.recycle();
        }
    }

    /** The resource id that the theme gives the attribute, 0 when it has none. */
    static int getResourceAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so for a reference value.data is the referenced resource id, not
        // the value it points to.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context context) {
        return getColorAttribute(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the given colour at half its alpha when there is none. */
    static int getSecondaryTextColor(Context context, int fallbackColor) {
        int color = getColorAttribute(context, android.R.attr.textColorSecondary);
        // Halves only the alpha: fallback 0xFF336699 gives 0x7F336699, since 255 / 2 is 127.
        return color != 0 ? color : Color.argb(Color.alpha(fallbackColor) / 2, Color.red(fallbackColor), Color.green(fallbackColor), Color.blue(fallbackColor));
    }
}
