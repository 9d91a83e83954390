/*
 * Handles finished track details for one audio item: closes the progress dialog and indicator,
 * fills the owner's track-info fields from the item and any returned details, refreshes views and
 * controls, then shows the track-info dialog.
 */
package com.mivorio.dev654108.app649972;

final class Audio185597_TrackDetailsListener implements InfoListener {
    final Audio185597 owner;
    final AudioItem item;

    Audio185597_TrackDetailsListener(Audio185597 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackDetails trackDetails) {
        // DIALOG_GETTING_TRACK_INFO is removed before DIALOG_TRACK_INFO is shown; the fields are
        // filled first so the shown dialog reads current values.
        this.owner.removeDialog(Audio185597.DIALOG_GETTING_TRACK_INFO);
        this.owner.hideRefreshProgress();
        this.owner.trackInfoTitle = this.item.title;
        // Null details still open the dialog; artist, album and year become empty strings so
        // values from an earlier track are not shown.
        if (trackDetails != null) {
            this.owner.trackInfoArtist = trackDetails.artist;
            this.owner.trackInfoAlbum = trackDetails.album;
            this.owner.trackInfoYear = trackDetails.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Cleared whether or not details arrived.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackViews();
        this.owner.showingTrackInfo = true;
        this.owner.updateTrackControls();
        this.owner.showDialog(Audio185597.DIALOG_TRACK_INFO);
    }
}
