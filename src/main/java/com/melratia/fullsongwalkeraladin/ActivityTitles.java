package com.melratia.fullsongwalkeraladin;

import android.content.Context;

/**
 * Titles of the app's screens, by their index in activity_000_classes.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title string of the screen at index, named after its class as in
     * "Audio498803_activity_title"; the app's name for an index that names no screen.
     */
    static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            int titleId = context.getResources().getIdentifier(
                    classNames[index] + "_activity_title", "string", context.getPackageName());
            if (titleId != 0) {
                return context.getString(titleId);
            }
        }
        return context.getString(R.string.app_name);
    }
}
