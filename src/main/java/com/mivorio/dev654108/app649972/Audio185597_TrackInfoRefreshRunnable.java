/*
 * Shows the track-info dialog for one audio item without any looked-up details: after closing the
 * progress dialog and indicator, only title and description are filled and the other fields are
 * cleared, as in the listener's null-details path.
 */
package com.mivorio.dev654108.app649972;

final class Audio185597_TrackInfoRefreshRunnable implements Runnable {
    final Audio185597 owner;
    final AudioItem item;

    Audio185597_TrackInfoRefreshRunnable(Audio185597 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio185597.DIALOG_GETTING_TRACK_INFO);
        this.owner.hideRefreshProgress();
        // Unlike the listener, controls update here before showingTrackInfo is set.
        this.owner.updateTrackControls();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio185597.DIALOG_TRACK_INFO);
    }
}
