/*
 * The retriever is read on a background thread, and the listener gets the tags on the main thread,
 * or null when the URL cannot be read. The retriever is released in every case.
 */
package com.mivorio.dev654108.app649972;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at a URL in the background and hands them to the listener. */
final class UrlTrackInfoTask extends AsyncTask<String, Void, TrackDetails> implements TrackInfoTask {

    private final InfoListener listener;

    UrlTrackInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty, so the request carries no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release is declared to throw IOException; it is ignored so that the result
                // already chosen is still returned.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails trackDetails) {
        listener.onInfoLoaded(trackDetails);
    }
}
