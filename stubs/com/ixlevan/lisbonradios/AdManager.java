package com.ixlevan.lisbonradios;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: the banner space stays empty and
 * hidden.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout contentAdLayout) {
        if (contentAdLayout != null) {
            contentAdLayout.setVisibility(View.GONE);
        }
    }

    /** the stations call this when they come back; the stand-in has nothing to refresh */
    public static void onRestart() {
    }
}
