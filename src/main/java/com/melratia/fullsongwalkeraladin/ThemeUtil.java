package com.melratia.fullsongwalkeraladin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and resources from themes and derives the colours the player draws with.
 */
final class ThemeUtil {

    private ThemeUtil() {
    }

    /**
     * The colour a colour attribute, such as R.attr.colorPrimary, has in the context's theme.
     */
    static int getColorAttribute(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, Color.BLACK);
        } finally {
            values.recycle();
        }
    }

    /**
     * The resource a reference attribute, such as R.attr.toolbar_theme, points at in the context's
     * theme; 0 when the theme does not set it.
     */
    static int getResourceAttribute(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * The colorPrimary of a theme or theme overlay: the colour its toolbar is drawn in. White when
     * the theme sets none.
     */
    static int getThemeColor(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
        try {
            return values.getColor(0, Color.WHITE);
        } finally {
            values.recycle();
        }
    }

    /**
     * Black on a light colour, white on a dark one.
     */
    static int getContrastingColor(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color);
        return luminance > 127.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The foreground mixed half and half with the background: a muted variant of the foreground
     * for controls that are off.
     */
    static int getMutedColor(int background, int foreground) {
        return Color.rgb((Color.red(background) + Color.red(foreground)) / 2,
                (Color.green(background) + Color.green(foreground)) / 2,
                (Color.blue(background) + Color.blue(foreground)) / 2);
    }
}
