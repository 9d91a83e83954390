package com.mivorio.dev654108.app649972;

/**
 * Stand-in for an ad network slot: ads are off in this build, so it never loads or shows anything.
 */
public final class AdNetworkFour extends AdNetwork {
}
