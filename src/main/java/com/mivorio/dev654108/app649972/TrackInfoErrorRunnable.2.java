package com.mivorio.dev654108.app649972;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio185593 owner;

	/** Set owner */
	TrackInfoErrorRunnable(Audio185593 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
