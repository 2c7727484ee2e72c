package com.zalriBex.remixenak;

import android.content.Context;

/**
 * Titles of the app's activities, by their index in {@code activity_000_classes}.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * @return The string {@code <class>_activity_title} of the activity at the index, or "" when
     * there is no such activity or title.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        int id = context.getResources().getIdentifier(classes[index] + "_activity_title",
                "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}
