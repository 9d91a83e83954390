package com.mivorio.dev654108.app649972;

final class Audio185597_TrackDetailsListener implements InfoListener {
    final Audio185597 owner;
    final AudioItem item;

    Audio185597_TrackDetailsListener(Audio185597 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackDetails track) {
        // Dialog 3 is removed before dialog 2 is shown; the fields are filled first so the shown
        // dialog reads current values.
        this.owner.removeDialog(3);
        this.owner.hideRefreshProgress();
        this.owner.trackInfoTitle = this.item.title;
        if (track != null) {
            this.owner.trackInfoArtist = track.artist;
            this.owner.trackInfoAlbum = track.album;
            this.owner.trackInfoYear = track.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackViews();
        this.owner.showingTrackInfo = true;
        this.owner.updateTrackControls();
        this.owner.showDialog(2);
    }
}
