package com.mivorio.dev654108.app649972;

final class Audio185597$17 implements InfoListener {
    final Audio185597 outer;
    final AudioItem item;

    Audio185597$17(Audio185597 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackDetails track) {
        // Dialog 3 is removed before dialog 2 is shown; the fields are filled first so the shown
        // dialog reads current values.
        this.outer.removeDialog(3);
        Audio185597.access$5000(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (track != null) {
            this.outer.trackInfoArtist = track.artist;
            this.outer.trackInfoAlbum = track.album;
            this.outer.trackInfoYear = track.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio185597.access$4800(this.outer);
        this.outer.showingTrackInfo = true;
        Audio185597.access$5200(this.outer);
        this.outer.showDialog(2);
    }
}
