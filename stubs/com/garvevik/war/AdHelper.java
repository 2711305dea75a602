package com.garvevik.war;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is loaded and the ad layout stays
 * empty.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
        // No ad service: the layout is left empty.
    }

    static void resume() {
        // No ad service to resume.
    }
}
