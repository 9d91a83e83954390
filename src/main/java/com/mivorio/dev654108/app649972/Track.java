package com.mivorio.dev654108.app649972;

/**
 * A live stream's metadata as its Shoutcast or Icecast server reports it. status is 0 while the
 * stream is offline.
 */
final class Track {

    /**
     * Only this instance counts as empty; a new Track with the same zeros is not equal to it by
     * identity.
     */
    private static final Track EMPTY = new Track(0, 0, 0, 0, 0, 0, "");

    final int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
    private final String songTitle;

    Track(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
          int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one marker for "no stream metadata"; the screens compare against it by identity. */
    static Track empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
