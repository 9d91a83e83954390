package com.mivorio.dev654108.app649972;

/**
 * Passes fetched track info to the owner; errors only store the stream URL.
 */
final class TrackSelectListener implements TrackInfoFetcher.ResultListener {

	final Audio185593 owner;
	final AudioItem item;

	/** Set owner and item passed */
	TrackSelectListener(Audio185593 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(Track track) {
		owner.showTrackInfo(this.item, track);
	}

	@Override
	public final void onError(String streamUrl, int code) {
		// Only ERROR_BAD_RESPONSE and ERROR_NO_METADATA keep the stream URL in lastBadHtml; other
		// codes are ignored.
		switch (code) {
		case TrackInfoFetcher.ERROR_BAD_RESPONSE:
		case TrackInfoFetcher.ERROR_NO_METADATA:
			owner.lastBadHtml = streamUrl;
			break;
		}
	}
}
