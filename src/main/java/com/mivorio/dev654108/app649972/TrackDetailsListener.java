/*
 * Callback bound to one Audio175144 screen and one AudioItem. When track details arrive, it closes
 * the loading dialog and progress indicator. It then copies the item's title and description, plus
 * the artist, album and year from the details, into the screen's track info fields, refreshes the
 * views and controls, and opens the track info dialog.
 */
package com.mivorio.dev654108.app649972;

final class TrackDetailsListener
  implements InfoListener
{
  final Audio175144 owner;
  final AudioItem item;
  
  TrackDetailsListener(Audio175144 owner, AudioItem aItem)
  {
    super();
    this.owner = owner;
    this.item = aItem;
  }
  
  /**
   * Closes DIALOG_GETTING_TRACK_INFO and shows DIALOG_TRACK_INFO with the loaded details.
   */
  public final void onInfoLoaded(TrackDetails trackDetails) {
    this.owner.removeDialog(Audio175144.DIALOG_GETTING_TRACK_INFO);
    this.owner.hideRefreshProgress();
    this.owner.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year left blank.
    if (trackDetails != null) {
      this.owner.trackInfoArtist = trackDetails.artist;
      this.owner.trackInfoAlbum = trackDetails.album;
      this.owner.trackInfoYear = trackDetails.year;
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
    this.owner.showDialog(Audio175144.DIALOG_TRACK_INFO);
  }
}
