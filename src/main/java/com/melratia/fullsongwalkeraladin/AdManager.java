package com.melratia.fullsongwalkeraladin;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it loads and shows no ad. It keeps
 * the calls the screens make, so the screens run as they would with ads.
 */
final class AdManager {

    private AdManager() {
    }

    /**
     * Shows no ad: the ad slot is hidden, so it takes no room on the screen.
     */
    static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Without an ad service there is no ad to reload when a screen comes back.
     */
    static void onActivityRestart() {
    }
}
