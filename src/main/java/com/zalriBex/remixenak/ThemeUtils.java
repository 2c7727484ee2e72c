package com.zalriBex.remixenak;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * @return The colour that the theme gives the attribute, or 0 when it gives none.
     */
    static int getColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }

    /**
     * @return The resource ID that the theme gives the attribute, or 0 when it gives none.
     */
    static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * @return The context with the theme applied over its own.
     */
    static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * @return The theme's primary text colour, the colour of text and icons drawn on it.
     */
    static int getPrimaryColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * @return The theme's secondary text colour, or the default when the theme gives none.
     */
    static int getSecondaryColor(Context context, int defaultColor) {
        return getColor(context, android.R.attr.textColorSecondary, defaultColor);
    }
}
