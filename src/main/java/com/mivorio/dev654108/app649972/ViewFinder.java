package com.mivorio.dev654108.app649972;

import android.view.View;

/**
 * Stand-in: finds the container an ad of the given type goes in. Ads are off in this build, so
 * there is none.
 */
final class ViewFinder {

    private ViewFinder() {
    }

    static View findView(View rootView, int type) {
        // Always null, so callers must treat every ad container as missing.
        return null;
    }
}
