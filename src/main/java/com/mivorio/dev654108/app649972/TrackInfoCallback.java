/*
 * Handles the result of a track-info fetch for one item: it closes the progress dialog, copies the
 * title and description from the item and the artist, album and year from the details, then shows
 * the track-info dialog.
 */
package com.mivorio.dev654108.app649972;

/**
 * Fills the owner's track-info fields from the fetched details and shows DIALOG_TRACK_INFO in place
 * of DIALOG_AUDIO_GETTING_TRACK_INFO.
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
	public final void onInfoLoaded(TrackDetails details) {
		owner.removeDialog(Audio185593.DIALOG_AUDIO_GETTING_TRACK_INFO);
		Audio185593.dismissProgress(owner);
		owner.trackInfoTitle = item.title;
		// Null details still produce the dialog, with artist, album and year left blank.
		if (null != details) {
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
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
		owner.showDialog(Audio185593.DIALOG_TRACK_INFO);
	}
}
