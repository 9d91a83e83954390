/*
 * Reads the tags of a track stored as an app asset on a background thread and passes a
 * TrackDetails, or null on failure, to the InfoListener on the UI thread. Only the first
 * descriptor given to execute is read, and the task itself closes it.
 */
package com.mivorio.dev654108.app649972;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads an asset track's tags in the background and hands them to the listener. */
final class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackDetails> implements TrackInfoTask {

    private final InfoListener listener;

    AssetTrackInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            // A runtime failure while opening or reading tags gives null, which onPostExecute
            // passes to the listener unchanged.
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails trackDetails) {
        listener.onInfoLoaded(trackDetails);
    }
}
