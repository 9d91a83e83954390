package com.mivorio.dev654108.app649972;

final class Audio185597$18 implements Runnable {
    final Audio185597 outer;
    final AudioItem item;

    Audio185597$18(Audio185597 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio185597.access$5000(this.outer);
        Audio185597.access$5200(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio185597.access$4800(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
