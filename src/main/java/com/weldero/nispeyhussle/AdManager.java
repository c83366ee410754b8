package com.weldero.nispeyhussle;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad network: it attaches no ad view and shows nothing, so the screen's
 * ad area stays empty.
 */
final class AdManager {

    private AdManager() {
    }

    /**
     * Empties the ad area so nothing is shown in it; a null layout is left alone.
     */
    static void attach(final Activity activity, final LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    static void refresh() {
    }
}
