package com.mivorio.dev654108.app649972;

/**
 * A running track-info fetch (TrackInfoFetcher, AssetTrackInfoTask, UrlTrackInfoTask). The screens
 * keep it so that a cancelled progress dialog or a closed screen can stop it; a cancelled task
 * calls no listener.
 */
interface TrackInfoTask {

    /**
     * Same signature as AsyncTask.cancel, so the AsyncTask subclasses need no code to implement
     * it.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
