/*
 * Keeps one static slot for each of ten ad networks and forwards the host activity's start, resume
 * and pause events to whichever slots hold a network. It also walks an index through numbered
 * fallback slots. Each call to getNextFallbackNetwork moves one slot further, lazily creates the
 * network for the chosen slot, links the network back to this manager and shows it inside a
 * container found under the given root view. resetFallbackIndex rewinds the walk, and all callers
 * share the same static state.
 */
package com.mivorio.dev654108.app649972;

import android.app.Activity;
import android.view.View;

public final class FallbackManager implements FallbackCallback {

    /**
     * Static, so every FallbackManager instance and the lifecycle methods see the same network
     * objects; a null slot means that network was never created and is skipped.
     */
    private static AdNetworkOne adNetworkOne;
    private static AdNetworkTwo adNetworkTwo;
    private static AdNetworkThree adNetworkThree;
    private static AdNetworkFour adNetworkFour;
    private static AdNetworkFive adNetworkFive;
    private static DisabledNetworkThree disabledNetworkThree;
    private static AdNetworkSix adNetworkSix;
    private static DisabledNetworkTwo disabledNetworkTwo;
    private static DisabledNetwork disabledNetwork;
    private static AdNetworkSeven adNetworkSeven;

    /**
     * Compile-time constants; when adsEnabled is false, the fallback scan below never selects a
     * network.
     */
    private static final boolean adsEnabled = false;
    private static final boolean debugMode = false;

    /**
     * Forwards onStart, in a fixed order, to each network that exists.
     */
    static void onStart(Activity activity) {
        if (adNetworkOne != null) adNetworkOne.onStart(activity);
        if (adNetworkTwo != null) adNetworkTwo.onStart(activity);
        if (adNetworkThree != null) adNetworkThree.onStart(activity);
        if (adNetworkFour != null) adNetworkFour.onStart(activity);
        if (adNetworkFive != null) adNetworkFive.onStart(activity);
        if (disabledNetworkThree != null) disabledNetworkThree.onStart(activity);
        if (adNetworkSix != null) adNetworkSix.onStart(activity);
        if (disabledNetworkTwo != null) disabledNetworkTwo.onStart(activity);
        if (disabledNetwork != null) disabledNetwork.onStart(activity);
        if (adNetworkSeven != null) adNetworkSeven.onStart(activity);
    }

    static void noOpStart() {}

    /**
     * Same order and null skipping as onStart.
     */
    static void onResume(Activity activity) {
        if (adNetworkOne != null) adNetworkOne.onResume(activity);
        if (adNetworkTwo != null) adNetworkTwo.onResume(activity);
        if (adNetworkThree != null) adNetworkThree.onResume(activity);
        if (adNetworkFour != null) adNetworkFour.onResume(activity);
        if (adNetworkFive != null) adNetworkFive.onResume(activity);
        if (disabledNetworkThree != null) disabledNetworkThree.onResume(activity);
        if (adNetworkSix != null) adNetworkSix.onResume(activity);
        if (disabledNetworkTwo != null) disabledNetworkTwo.onResume(activity);
        if (disabledNetwork != null) disabledNetwork.onResume(activity);
        if (adNetworkSeven != null) adNetworkSeven.onResume(activity);
    }

    static void noOpResume() {}

    /**
     * Same order and null skipping as onStart.
     */
    static void onPause(Activity activity) {
        if (adNetworkOne != null) adNetworkOne.onPause(activity);
        if (adNetworkTwo != null) adNetworkTwo.onPause(activity);
        if (adNetworkThree != null) adNetworkThree.onPause(activity);
        if (adNetworkFour != null) adNetworkFour.onPause(activity);
        if (adNetworkFive != null) adNetworkFive.onPause(activity);
        if (disabledNetworkThree != null) disabledNetworkThree.onPause(activity);
        if (adNetworkSix != null) adNetworkSix.onPause(activity);
        if (disabledNetworkTwo != null) disabledNetworkTwo.onPause(activity);
        if (disabledNetwork != null) disabledNetwork.onPause(activity);
        if (adNetworkSeven != null) adNetworkSeven.onPause(activity);
    }

    static void noOpPause() {}

    /**
     * Last slot tried. getNextFallbackNetwork advances it, and resetFallbackIndex sets it back to
     * 0.
     */
    private static int currentFallbackIndex = 0;
    /**
     * Equals 9 whichever way adsEnabled is set: max(1, 9) and max(0, 9) are both 9.
     */
    private static final int maxFallbackIndex = Math.max(adsEnabled ? 1 : 0, 9);
    private static int indexC = -1, indexD = -1, indexE = -1, indexF = -1, indexG = 0, indexH = -1, indexI = -1, indexJ = -1;
    private static int indexK = -1, indexL = -1, indexM = -1, indexN = -1, indexO = -1, indexP = -1, indexQ = -1, indexR = -1;
    private static int indexS = -1, indexT = -1, indexU = -1, indexV = -1;
    private static boolean loaded = false;

    @Override
    public final void resetFallbackIndex() {
        new StringBuilder("resetting mCurrentFallbackIndex from ").append(currentFallbackIndex).append(" to 0");
        currentFallbackIndex = 0;
    }

    @Override
    public final void getNextFallbackNetwork(Activity activity, View rootView) {
        // A missing root view leaves no place to look for a container, so the index stays where it
        // is.
        if (rootView == null) return;
        new StringBuilder("getNextFallbackNetwork - mCurrentFallbackIndex is: ").append(currentFallbackIndex);
        new StringBuilder("getNextFallbackNetwork starting from: ").append(currentFallbackIndex + 1);
        // Example with ads enabled: index 0 becomes 1, and the scan over 1..9 stops at slot 8. The
        // next call scans only slot 9 and finds nothing. Later calls start past 9, so the loop
        // runs zero times until a reset.
        currentFallbackIndex = currentFallbackIndex + 1;

        // Only slot 8 has a fallback network, and only when ads are enabled
        AdNetwork network = null;
        for (int i = currentFallbackIndex; i <= maxFallbackIndex; i++) {
            if (adsEnabled && i == 8) {
                currentFallbackIndex = i;
                // Created on first selection, then reused by later fallbacks and by the lifecycle
                // forwarding.
                if (adNetworkFive == null) adNetworkFive = new AdNetworkFive();
                network = adNetworkFive;
                break;
            }
        }

        if (network != null) {
            // Points the network back at this manager and enables it before it is shown.
            network.fallbackListener = this;
            network.enabled = true;
        }

        if (network != null) {
            // The network's type picks the container under rootView. If none is found, nothing is
            // shown, but the index stays on the chosen slot.
            View containerLayout = ViewFinder.findView(rootView, network.getType());
            if (containerLayout != null) {
                network.showInView(activity, containerLayout);
            }
        }
    }
}
