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

    protected abstract boolean isReady();

    protected abstract boolean showInView(Activity activity, View containerView);

    public abstract boolean showInGroup(Activity activity, ViewGroup container, int lp);

    /** Picks the container view the ad goes in (see ViewFinder). */
    protected abstract int getType();

    void onStart(Activity activity) {
    }

    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {
    }
}
