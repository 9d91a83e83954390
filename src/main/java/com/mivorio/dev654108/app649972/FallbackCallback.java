package com.mivorio.dev654108.app649972;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in: told by an ad network when it fails, so the next network can be tried. Ads are off in
 * this build.
 */
public interface FallbackCallback {

    void resetFallbackIndex();

    /**
     * Called after a network has failed, with the activity and root view the next network is
     * given.
     */
    void getNextFallbackNetwork(Activity activity, View rootView);
}
