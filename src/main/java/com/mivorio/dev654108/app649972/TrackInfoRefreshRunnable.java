/*
 * Runnable that closes the loading dialog and progress indicator. It then fills the screen's track
 * info with only the item's title and description, blanks artist, album, year and
 * trackInfoShoutcast, and opens the track info dialog.
 */
package com.mivorio.dev654108.app649972;

final class TrackInfoRefreshRunnable
  implements Runnable
{
  final Audio175144 owner;
  final AudioItem item;
  
  TrackInfoRefreshRunnable(Audio175144 owner, AudioItem aItem)
  {
    super();
    this.owner = owner;
    this.item = aItem;
  }
  
  public final void run() {
    this.owner.removeDialog(Audio175144.DIALOG_GETTING_TRACK_INFO);
    this.owner.hideRefreshProgress();
    // Unlike TrackDetailsListener, this updates the controls before showingTrackInfo is set.
    this.owner.updateTrackControls();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio175144.DIALOG_TRACK_INFO);
  }
}
