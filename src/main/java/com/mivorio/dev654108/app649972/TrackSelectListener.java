package com.mivorio.dev654108.app649972;

/**
 * Passes fetched track info to the owner; errors only store their description.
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
	public final void onStreamInfo(Track trackDetails) {
		owner.showTrackInfo(this.item, trackDetails);
	}

	@Override
	public final void onError(String errorDescription, int dflt) {
		// Only codes -1 and -3 keep the error text in lastBadHtml; other codes are ignored.
		switch (dflt) {
		case -1:
		case -3:
			owner.lastBadHtml = errorDescription;
			break;
		}
	}
}
