/*
 * Passes track-info fetch results for one audio item back to its owner: a successful result is
 * shown for that item, and the two error codes recorded store the stream URL in the owner's
 * lastBadHtml.
 */
package com.mivorio.dev654108.app649972;

final class Audio185597_TrackInfoResultListener implements TrackInfoFetcher.ResultListener {
    /**
     * Both are fixed at construction, so each listener always reports for the item it was created
     * for.
     */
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
    public final void onError(String streamUrl, int code) {
        switch (code) {
            // Only ERROR_NO_METADATA and ERROR_BAD_RESPONSE keep the stream URL as lastBadHtml;
            // other errors are dropped without notice.
            case TrackInfoFetcher.ERROR_NO_METADATA:
            case TrackInfoFetcher.ERROR_BAD_RESPONSE:
                this.owner.lastBadHtml = streamUrl;
                return;
            default:
                return;
        }
    }
}
