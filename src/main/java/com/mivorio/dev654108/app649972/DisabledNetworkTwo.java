/*
 * An AdNetwork that never shows content. Every display call returns false without touching the
 * activity or container, isReady is always false, and getType returns 0 for every call.
 */
package com.mivorio.dev654108.app649972;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledNetworkTwo extends AdNetwork {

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
