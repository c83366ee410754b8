package com.weldero.nispeyhussle;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content layout and the title, applies the theme colours
 * once the screen has built its views, and ends the options menu. The ad members are a plain
 * stand-in for the ad network: no network is configured, so no ad is ever shown.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * onPostCreate always passes -1 for both colours, once the subclass has built its views.
     */
    protected abstract void applyThemeColors(int controlsBackgroundColor, int themeColor);

    public abstract String[] getActivityClassNames();

    protected abstract String getActivityTitle();

    protected abstract boolean shouldShowAds();

    protected abstract void setContentLayout();

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The subclass looks its views up straight after super.onCreate, so the layout is set here.
        this.setContentLayout();
        this.setTitle(this.getActivityTitle());
    }

    @Override
    protected void onPostCreate(final Bundle bundle) {
        super.onPostCreate(bundle);
        // Called after the subclass's onCreate, when its inflated controls exist; -1 keeps the
        // layout's own background and derives the control colour from the toolbar theme.
        this.applyThemeColors(-1, -1);
        if (this.shouldShowAds()) {
            this.reloadAds();
        }
    }

    public void reloadAds() {
    }

    void setActivityTitle(final int resId) {
        this.setTitle(resId);
    }

    /**
     * The inflater is not used and no items are added here; the result is whatever the base
     * class's onCreateOptionsMenu returns.
     */
    boolean createOptionsMenu(final MenuInflater menuInflater, final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Stand-in for the ad network settings: only a named network other than "none" shows ads. */
    public static class AdHelper {
        /**
         * The context is not read. A null network and "none" both mean no ads, and any other
         * string means ads.
         */
        boolean isEnabled(final Context context, final String network) {
            return network != null && !"none".equals(network);
        }
    }
}
