/*
 * Runnable that removes dialog 3 from its activity and shows a long toast saying the track info
 * could not be loaded.
 */
package com.mivorio.dev654108.app649972;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Activity owner;

  TrackInfoErrorRunnable(Activity owner)
  {
    super();
    this.owner = owner;
  }
  
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
    .show();
  }
}
