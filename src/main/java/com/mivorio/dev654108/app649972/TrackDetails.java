package com.mivorio.dev654108.app649972;

import android.media.MediaMetadataRetriever;

/** A file's tags: artist, album and year; null where the file has none. */
final class TrackDetails {

    final String artist, album, year;

    /** Reads the tags from a retriever whose data source is set. */
    TrackDetails(MediaMetadataRetriever retriever) {
        // The caller keeps the retriever and may release it only after this constructor returns.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
