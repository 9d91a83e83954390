package com.mivorio.dev654108.app649972;

/**
 * Fills the owner's track-info fields from the fetched details and shows dialog 2 in place of
 * dialog 3.
 */
final class TrackInfoCallback implements InfoListener {

	final Audio185593 owner;
	final AudioItem item;

	/** Set owner and item */
	TrackInfoCallback(Audio185593 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackDetails deets) {
		owner.removeDialog(3);
		Audio185593.dismissProgress(owner);
		owner.trackInfoTitle = item.title;
		// With no details, artist, album and year are cleared so values from an earlier track are
		// not shown.
		if (null != deets) {
			owner.trackInfoArtist = deets.artist;
			owner.trackInfoAlbum = deets.album;
			owner.trackInfoYear = deets.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio185593.prepareTrackInfo(owner);
		owner.showingTrackInfo = true;
		Audio185593.refreshTrackInfoViews(owner);
		owner.showDialog(2);
	}
}
