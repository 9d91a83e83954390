package com.mivorio.dev654108.app649972;

/** Receives the tags AssetTrackInfoTask or UrlTrackInfoTask read; null when none could be read. */
interface InfoListener {

    /**
     * A null argument is the failure case; there is no separate error call.
     */
    void onInfoLoaded(TrackDetails trackDetails);
}
