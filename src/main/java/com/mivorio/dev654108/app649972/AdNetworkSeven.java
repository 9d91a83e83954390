package com.mivorio.dev654108.app649972;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for an ad network slot: ads are off in this build, so it never loads or shows anything.
 */
public final class AdNetworkSeven extends AdNetwork {

    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final boolean showInView(Activity activity, View containerView) {
        return false;
    }

    @Override
    public final boolean showInGroup(Activity activity, ViewGroup container, int lp) {
        return false;
    }

    @Override
    protected final int getType() {
        return 0;
    }
}
