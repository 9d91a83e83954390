package com.mivorio.dev654108.app649972;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in base of the ad networks: ads are off in this build, so nothing is loaded or shown and
 * the lifecycle calls do nothing.
 */
public abstract class AdNetwork {

    /** Told when this network fails, so the next one can be tried. */
    FallbackCallback fallbackListener;
    boolean enabled;

    protected boolean isReady() {
        // Always false, so no network here ever reports a loaded ad.
        return false;
    }

    protected boolean showInView(Activity activity, View containerView) {
        return false;
    }

    public boolean showInGroup(Activity activity, ViewGroup container, int lp) {
        return false;
    }

    /** Picks the container view the ad goes in (see ViewFinder). */
    protected int getType() {
        // 0 is the only type any network here returns, so every network asks for the same
        // container.
        return 0;
    }

    void onStart(Activity activity) {
    }

    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {
    }
}
