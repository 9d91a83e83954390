package com.mivorio.dev654108.app649972;

final class TrackInfoResultListener
  implements TrackInfoFetcher.ResultListener
{
  final Audio175144 owner;
  final AudioItem item;
  
  TrackInfoResultListener(Audio175144 owner, AudioItem aItem)
  {
    super();
    this.owner = owner;
    this.item = aItem;
  }
  
  public final void onStreamInfo(Track streamInfo) {
    this.owner.showTrackInfo(this.item, streamInfo);
  }
  
  /**
   * Only codes -3 and -1 keep the response for later; others are ignored.
   */
  public final void onError(String badResponse, int responseCode) {
    switch (responseCode) {
    case -3: 
    case -1: 
      // Stored on the owner so the raw bad response can be inspected later.
      this.owner.lastBadHtml = badResponse;
      break;
    }
  }
}
