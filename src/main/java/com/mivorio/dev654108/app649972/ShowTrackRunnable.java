package com.mivorio.dev654108.app649972;

/**
 * Shows DIALOG_TRACK_INFO with only the item's own title and description when no track details are
 * available.
 */
final class ShowTrackRunnable implements Runnable {

	final Audio185593 owner;
	final AudioItem item;

	/** Set owner and item */
	ShowTrackRunnable(Audio185593 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio185593.DIALOG_AUDIO_GETTING_TRACK_INFO);
		Audio185593.dismissProgress(owner);
		// Views are refreshed before the fields are set here, unlike TrackInfoCallback which sets
		// them first.
		Audio185593.refreshTrackInfoViews(owner);

		// No track details, display what we have
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		Audio185593.prepareTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(Audio185593.DIALOG_TRACK_INFO);
	}
}
