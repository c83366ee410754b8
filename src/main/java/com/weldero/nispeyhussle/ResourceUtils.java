package com.weldero.nispeyhussle;

import android.content.Context;

/** Names and colours the screens take from the app's resources and theme. */
final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * The app's display name, used where a share text has no track to name. The colour the
     * screen passes is its theme colour; plain text carries none, so it is not used.
     */
    static String getDisplayName(final Context context, final int color) {
        // loadLabel falls back to the package name when the app sets no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The theme's primary colour. */
    static int getDefaultColor(final Context context) {
        // Transparent when the theme leaves colorPrimary unset; see resolveColorAttr.
        return ThemeUtils.resolveColorAttr(context, R.attr.colorPrimary);
    }
}
