package com.weldero.nispeyhussle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Looks up theme attributes and picks control colours that stand out on a background. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The style or resource id a theme attribute points at, or 0 when the theme doesn't set it. */
    static int resolveThemeId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at a style yields that
        // style's id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The background colour a style sets, or transparent when it sets none. */
    static int resolveStyleColor(final Context context, final int style) {
        final TypedArray array = context.obtainStyledAttributes(style, new int[] { android.R.attr.background });
        // The array comes from a pool, so recycle must follow its last read.
        final int color = array.getColor(0, Color.TRANSPARENT);
        array.recycle();
        return color;
    }

    /** Black on light colours, white on dark ones. */
    static int getContrastColor(final int color) {
        // Weighted luma from 0 to 1: grey (128,128,128) gives about 0.502 and black text; pure red
        // gives 0.299 and white.
        final double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** A dimmer form of the active colour: half way between it and the background. */
    static int getContrastColor(final int background, final int active) {
        // Alpha is dropped, so the result is always opaque; white and black give (127,127,127) by
        // integer division.
        return Color.rgb((Color.red(background) + Color.red(active)) / 2,
                (Color.green(background) + Color.green(active)) / 2,
                (Color.blue(background) + Color.blue(active)) / 2);
    }

    /**
     * The colour a theme attribute resolves to, or transparent when the theme doesn't set it.
     */
    static int resolveColorAttr(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.TRANSPARENT;
        }
        // A literal colour carries its ARGB in data; otherwise the attribute points at a colour
        // resource to look up.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return context.getResources().getColor(value.resourceId);
    }
}
