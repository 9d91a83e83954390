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
   * Only ERROR_NO_METADATA and ERROR_BAD_RESPONSE keep the stream URL for later; others are ignored.
   */
  public final void onError(String streamUrl, int code) {
    switch (code) {
    case TrackInfoFetcher.ERROR_NO_METADATA: 
    case TrackInfoFetcher.ERROR_BAD_RESPONSE: 
      // Stored on the owner so that stream is not asked again.
      this.owner.lastBadHtml = streamUrl;
      break;
    }
  }
}
