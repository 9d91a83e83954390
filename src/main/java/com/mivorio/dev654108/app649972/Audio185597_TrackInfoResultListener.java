package com.mivorio.dev654108.app649972;

/**
 * Passes stream info for one item back to the activity; errors are only recorded.
 */
final class Audio185597_TrackInfoResultListener implements TrackInfoFetcher.ResultListener {
    final Audio185597 owner;
    final AudioItem item;

    Audio185597_TrackInfoResultListener(Audio185597 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(Track streamInfo) {
        this.owner.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String message, int code) {
        switch (code) {
            // Only codes -3 and -1 keep the message as lastBadHtml; other errors are dropped
            // without notice.
            case -3:
            case -1:
                this.owner.lastBadHtml = message;
                return;
            default:
                return;
        }
    }
}
