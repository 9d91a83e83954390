package com.mivorio.dev654108.app649972;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad manager: ads are off in this build, so nothing is loaded and the content ad
 * area stays hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void initialize() {
    }

    public static void refresh() {
    }

    /** Hides the screen's content ad area; adLayout may be null. */
    public static void setupAds(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            // GONE rather than INVISIBLE, so the empty ad area takes no room in the layout.
            adLayout.setVisibility(View.GONE);
        }
    }
}
